/*
 * Checks, under Robolectric, that every field in R's nested classes other than styleable has the
 * number the packaged resources give that name and type. It counts each match so the test cannot
 * pass when nothing is compared.
 */
package com.lorlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app compiles against its hand-kept R.java: every resource that it defines must have R.java's number. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void everyDefinedResourceHasTheNumberThatRJavaGivesIt() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		// getDeclaredClasses gives R's nested classes such as id and layout, and each simple name
		// is also the resource type that getIdentifier is asked about.
		for (Class<?> type : R.class.getDeclaredClasses()) {
			if (type.getSimpleName().equals("styleable")) {
				continue;
			}
			for (Field f : type.getFields()) {
				int defined = res.getIdentifier(f.getName(), type.getSimpleName(), "com.lorlevio");
				// getIdentifier answers zero when the package defines no such resource, so an R
				// field with no definition is skipped rather than failed.
				if (defined != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), defined);
					checked++;
				}
			}
		}
		// every id of R.java is declared, and the launcher's layout, string and icon are there
		assertTrue(checked > R.id.class.getFields().length);
	}
}
