/*
 * Holds the server's endpoint URLs and performs blocking form POST and query-string GET calls
 * against them with Apache HttpClient. Both request methods send UTF-8 encoded name/value pairs
 * and accept only an HTTP 200 status (HttpMsg.Succeed). They read the body as UTF-8 and pass it
 * through getResString, which cuts out the brace-delimited JSON text. They return null on any
 * other status or on a transport failure, and an empty string when the body holds no braces.
 * getParams repeats the GET query-building step for callers that need the string without sending a
 * request.
 */
package com.lorlevio.net;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpApi
{

	public static final int PAGE_SIZE = 10;
	// A run or a test points it at another server with the system property lorlevio.api.
	public static final String BASE_URL = System.getProperty("lorlevio.api", "https://203.0.113.10/bibi/api/1.3.1");
	/**
	 * Each endpoint is BASE_URL plus a fixed path, joined once when the class initialises, so
	 * lorlevio.api must be set before HttpApi is first used; these fields are not final, so any
	 * code can repoint a single endpoint at runtime.
	 */
	public static String login = BASE_URL + "/login";
	public static String login2 = BASE_URL + "/login2";
	public static String logout = BASE_URL + "/logout";
	public static String reg = BASE_URL + "/reg";
	public static String me = BASE_URL + "/me";

	public static String getuserscore = BASE_URL + "/getuserscore";
	public static String updatepw = BASE_URL + "/updatepw";
	public static String updaterealname = BASE_URL + "/updaterealname";
	public static String updatenickname = BASE_URL + "/updatenickname";
	public static String updatenickandrealname = BASE_URL + "/updatenickandrealname";
	public static String updatephone = BASE_URL + "/updatephone";
	public static String updateschool = BASE_URL + "/updateschool";
	public static String getvercode = BASE_URL + "/getvercode";
	public static String verifyphone = BASE_URL + "/verifyphone";
	public static String updateidcard = BASE_URL + "/updateidcard";
	public static String updateemail = BASE_URL + "/updateemail";
	public static String updateaddress = BASE_URL + "/updateaddress";
	public static String updateheadimg = BASE_URL + "/updateheadimg";
	public static String updateqq = BASE_URL + "/updateqq";
	public static String needcare = BASE_URL + "/needcare";
	public static String gethotatzonebytoken = BASE_URL + "/gethotatzonebytoken";
	public static String getlolintro = BASE_URL + "/getlolintro";
	public static String gethotatzone = BASE_URL + "/gethotatzone";
	public static String getrecomandlastMatch = BASE_URL + "/getrecomandlastMatch";
	public static String getzonecondition = BASE_URL + "/getzonecondition";
	public static String getlolzoneinfo = BASE_URL + "/getlolzoneinfo";
	public static String getcommentbyzoneid = BASE_URL + "/getcommentbyzoneid";
	public static String getcomment = BASE_URL + "/getcomment";
	public static String comment = BASE_URL + "/comment";
	public static String getprovince = BASE_URL + "/getprovince";
	public static String getschool = BASE_URL + "/getschool";
	public static String getzonelist = BASE_URL + "/getzonelist";
	public static String getadlist = BASE_URL + "/getadlist";
	public static String checkin = BASE_URL + "/checkin";
	public static String getbbrankfirst = BASE_URL + "/getbbrankfirst";
	public static String getmatchlist = BASE_URL + "/getmatchlist";
	public static String get3rdmatchlist = BASE_URL + "/get3rdmatchlist";
	public static String getmatchlistbyzoneid = BASE_URL + "/getmatchlistbyzoneid";
	public static String getmatchbyid = BASE_URL + "/getmatchbyid";
	public static String get3rdmatchbyid = BASE_URL + "/get3rdmatchbyid";
	public static String lotterymatch = BASE_URL + "/lotterymatch";
	public static String lottery3rdmatch = BASE_URL + "/lottery3rdmatch";
	public static String getlolpop = BASE_URL + "/getlolpop";
	public static String getlolgrade = BASE_URL + "/getlolgrade";
	public static String getteamsbyzoneid = BASE_URL + "/getteamsbyzoneid";
	public static String createteam = BASE_URL + "/createteam";
	public static String applyteam = BASE_URL + "/applyteam";
	public static String getbenefitads = BASE_URL + "/getbenefitads";
	public static String getbenefitlastlog = BASE_URL + "/getbenefitlastlog";
	public static String getbenefitgoods = BASE_URL + "/getbenefitgoods";
	public static String exchangebenefit = BASE_URL + "/exchangebenefit";
	public static String getmyteaminfo = BASE_URL + "/getmyteaminfo";
	public static String quitteam = BASE_URL + "/quitteam";
	public static String dismissteam = BASE_URL + "/dismissteam";
	public static String delteammember = BASE_URL + "/delteammember";
	public static String getapplylist = BASE_URL + "/getapplylist";
	public static String acceptapply = BASE_URL + "/acceptapply";
	public static String getmybenefit = BASE_URL + "/getmybenefit";
	public static String getmylottery = BASE_URL + "/getmylottery";
	public static String getmy3rdlottery = BASE_URL + "/getmy3rdlottery";
	public static String suggest = BASE_URL + "/suggest";
	public static String getver = BASE_URL + "/getver";
	public static String setusername = BASE_URL + "/setusername";
	public static String getproteamsbyzoneid = BASE_URL + "/getproteamsbyzoneid";
	public static String teamtoupiao = BASE_URL + "/teamtoupiao";
	public static String getmatchresbyzoneid = BASE_URL + "/getmatchresbyzoneid";
	public static String getgame = BASE_URL + "/getgame";
	public static String getgaminginfo = BASE_URL + "/getgaminginfo";
	public static String sendgaminginfo = BASE_URL + "/sendgaminginfo";
	public static String getleaguematch = BASE_URL + "/getleaguematch";
	public static String getgamebyleagueid = BASE_URL + "/getgamebyleagueid";
	public static String getmatchlistbygameid = BASE_URL + "/getmatchlistbygameid";
	public static String getmatchdetailbyid = BASE_URL + "/getmatchdetailbyid";
	public static String lotterygamingmatch = BASE_URL + "/lotterygamingmatch";
	public static String getmylotterylist = BASE_URL + "/getmylotterylist";
	public static String getbenefitgoodlist = BASE_URL + "/getbenefitgoodlist";
	public static String getgameteamrank = BASE_URL + "/getgameteamrank";
	public static String searchgameteam = BASE_URL + "/searchgameteam";
	public static String creategameteam = BASE_URL + "/creategameteam";
	public static String updategameteamintro = BASE_URL + "/updategameteamintro";
	public static String updategameteamicon = BASE_URL + "/updategameteamicon";
	public static String applygameteam = BASE_URL + "/applygameteam";
	public static String likegameteam = BASE_URL + "/likegameteam";
	public static String getmygameteaminfo = BASE_URL + "/getmygameteaminfo";
	public static String quitgameteam = BASE_URL + "/quitgameteam";
	public static String dismissgameteam = BASE_URL + "/dismissgameteam";
	public static String delgameteammember = BASE_URL + "/delgameteammember";
	public static String getgameteamapplylist = BASE_URL + "/getgameteamapplylist";
	public static String acceptgameteamapply = BASE_URL + "/acceptgameteamapply";
	public static String refusegameteamapply = BASE_URL + "/refusegameteamapply";
	public static String getgameteaminfobyteamid = BASE_URL + "/getgameteaminfobyteamid";
	public static String getgameteamrankbyleaguematch = BASE_URL + "/getgameteamrankbyleaguematch";
	public static String getmylikegameteam = BASE_URL + "/getmylikegameteam";
	public static String gameteamvote = BASE_URL + "/gameteamvote";
	public static String startraffle = BASE_URL + "/startraffle";
	public static String getgameteamrankandmatch = BASE_URL + "/getgameteamrankandmatch";
	public static String getmatchlistbyleagueandgameid = BASE_URL + "/getmatchlistbyleagueandgameid";
	public static String enrollleaguematch = BASE_URL + "/enrollleaguematch";
	public static String getmatchreshistory = BASE_URL + "/getmatchreshistory";
	public static String getnews = BASE_URL + "/getnews";
	public static String getnewsbyid = BASE_URL + "/getnewsbyid";
	public static String getcommentsbynewsid = BASE_URL + "/getcommentsbynewsid";
	public static String addnewscomment = BASE_URL + "/addnewscomment";
	public static String likenewsbyid = BASE_URL + "/likenewsbyid";
	public static String likenewscommentbyid = BASE_URL + "/likenewscommentbyid";
	public static String getleaguegoldpool = BASE_URL + "/getleaguegoldpool";
	public static String addleaguegoldpool = BASE_URL + "/addleaguegoldpool";
	public static String getcontributerankbyleaguematch = BASE_URL + "/getcontributerankbyleaguematch";
	public static String getactivitygoldpool = BASE_URL + "/getactivitygoldpool";
	public static String addactivitygoldpool = BASE_URL + "/addactivitygoldpool";
	public static String getcontributerankbyactivity = BASE_URL + "/getcontributerankbyactivity";
	public static String getactivitylist = BASE_URL + "/getactivitylist";
	public static String getactivitybyid = BASE_URL + "/getactivitybyid";
	public static String getcommentsbyactivityid = BASE_URL + "/getcommentsbyactivityid";
	public static String addactivitycomment = BASE_URL + "/addactivitycomment";
	public static String likeactivitybyid = BASE_URL + "/likeactivitybyid";
	public static String addleaguematchcomment = BASE_URL + "/addleaguematchcomment";
	public static String getcommentsbyleaguematchid = BASE_URL + "/getcommentsbyleaguematchid";
	public static String getgamenewsandmatch = BASE_URL + "/getgamenewsandmatch";
	public static String findpassword = BASE_URL + "/findpassword";
	public static String editpassword = BASE_URL + "/editpassword";
	public static String getlastguessnumber = BASE_URL+"/getlastguessnumber";
	public static String startguessnumber = BASE_URL+"/startguessnumber";
	public static String getguessnumberhistory = BASE_URL+"/getguessnumberhistory";
	/**
	 * Sends params as an application/x-www-form-urlencoded UTF-8 body and blocks the calling
	 * thread until the response is read; a new DefaultHttpClient is built on every call, so no
	 * cookies or connections carry over between requests.
	 */
	public String post(String url, List<NameValuePair> params)
	{
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-type",
				"application/x-www-form-urlencoded");
		try
		{
			// UrlEncodedFormEntity can throw UnsupportedEncodingException, which is an
			// IOException, so that failure lands in the second catch and the method returns null.
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpPost);

			// Any final status other than 200 falls through to return null without the body being
			// read.
			if (httpResponse.getStatusLine().getStatusCode() == HttpMsg.Succeed)
			{
				String result = EntityUtils.toString(httpResponse.getEntity(),
						HTTP.UTF_8);

				// For a body such as ok{"code":"10000"} this returns {"code":"10000"}; a body with
				// no braces gives an empty string, not null.
				return getResString(result);

			}
		} catch (ClientProtocolException e)
		{
			// ClientProtocolException extends IOException, so it has to be caught first; both
			// handlers only print the trace and leave the caller to see null.
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		// Reached on a non-200 status or any caught exception; callers must treat null as a failed
		// request, distinct from the empty string of a body without JSON.
		return null;
	}

	/**
	 * Appends params to url as a URL-encoded query string and issues a GET; status checking, body
	 * parsing and failure handling match post.
	 */
	public String get(String url, List<NameValuePair> params)
	{
		String p = "";
		// With null or empty params the URL is used unchanged, so no bare ? is added.
		if (params != null && params.size() > 0)
		{
			for (NameValuePair param : params)
			{
				// Each value is encoded, so a space, &, = or non-ASCII text stays one value.
				try
				{
					// String.valueOf turns a null value into the text null, so the pair is still
					// sent; URLEncoder uses form encoding, so a space becomes +.
					p += param.getName() + "=" + URLEncoder.encode(String.valueOf(param.getValue()), HTTP.UTF_8) + "&";
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
			// Drops the trailing & left by the loop and prefixes ?; for the pairs (id, 5) and (q,
			// a b) the result is ?id=5&q=a+b.
			p = p.substring(0, p.length() - 1);
			p = "?" + p;
		}
		// url must not already carry a query string, since a second ? would be appended.
		HttpGet httpGet = new HttpGet(url + p);

		HttpResponse response;
		try
		{
			// Uses a fresh client per call, as post does.
			response = new DefaultHttpClient().execute(httpGet);

			if (response.getStatusLine().getStatusCode() == HttpMsg.Succeed)
			{
				String result = EntityUtils.toString(response.getEntity(),
						HTTP.UTF_8);

				return getResString(result);

			}

		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	// Extracts the first {...} JSON object found in the response text
	private String getResString(String result)
	{
		String resultdata = "";
		// The pattern is greedy and . does not cross line breaks, so on one line the match runs
		// from the first { to the last }, taking nested objects whole: x{"a":{"b":1}}y yields
		// {"a":{"b":1}}. JSON spread over lines with no { and } on the same line gives an empty
		// string.
		Pattern pattern = Pattern.compile(String.format("\\{(.*)\\}"));
		Matcher match = pattern.matcher(result);
		// The pattern fixes groupCount at one, so the test rests on find; group(0) is the whole
		// match including its braces, not the inner group 1.
		if (match.find() && (match.groupCount() > 0))
		{
			resultdata = match.group(0);
		}

		// Empty string, never null, when nothing matched.
		return resultdata;
	}

	/**
	 * Builds the same ?name=value&... query string that get appends, without sending anything; it
	 * returns an empty string for null or empty params, so the result can be concatenated to a URL
	 * directly.
	 */
	public String getParams(List<NameValuePair> params)
	{
		String res = "";
		if (params != null && params.size() > 0)
		{
			for (NameValuePair param : params)
			{
				try
				{
					res += param.getName() + "=" + URLEncoder.encode(String.valueOf(param.getValue()), HTTP.UTF_8) + "&";
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
			// Trims the trailing & the loop leaves after the last pair; a single pair (page, 2)
			// gives ?page=2.
			res = res.substring(0, res.length() - 1);
			res = "?" + res;
		}

		return res;

	}

}
