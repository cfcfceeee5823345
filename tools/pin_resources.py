#!/usr/bin/env python3
"""Writes values/public.xml and values/ids.xml into OUT, so that aapt gives every resource the
number that the hand-kept R.java names: every id of R.java is declared, and every other resource
that one of the res folders defines is pinned.
Usage: pin_resources.py R.java OUT RES...
"""
import os, re, sys
import xml.etree.ElementTree as ET

rjava, out, res_dirs = sys.argv[1], sys.argv[2], sys.argv[3:]
numbers, kind = {}, None
for line in open(rjava, encoding="utf-8"):
	m = re.match(r"\s*public static final class (\w+)", line)
	if m:
		kind = m.group(1)
		continue
	m = re.match(r"\s*public static final int (\w+) = (\d+);", line)
	if m and kind != "styleable":
		numbers[(kind, m.group(1))] = int(m.group(2))

defined = {}
for res in res_dirs:
	for sub in sorted(os.listdir(res)):
		folder, kind = os.path.join(res, sub), sub.split("-")[0]
		for name in sorted(os.listdir(folder)):
			if kind != "values":
				defined[(kind, name.split(".")[0])] = name.split(".")[0]
				continue
			for el in ET.parse(os.path.join(folder, name)).getroot().iter():
				tag, rname = el.tag, el.get("name")
				if not rname or rname.startswith("android:") or tag in ("declare-styleable", "public", "enum", "flag"):
					continue
				tag = {"item": el.get("type"), "string-array": "array", "integer-array": "array"}.get(tag, tag)
				defined[(tag, rname.replace(".", "_"))] = rname

os.makedirs(os.path.join(out, "values"), exist_ok=True)
with open(os.path.join(out, "values", "ids.xml"), "w", encoding="utf-8") as f:
	f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
	for (kind, name) in sorted(numbers):
		if kind == "id":
			f.write("\t<item type=\"id\" name=\"%s\"/>\n" % name)
	f.write("</resources>\n")
with open(os.path.join(out, "values", "public.xml"), "w", encoding="utf-8") as f:
	f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
	for (kind, name), number in sorted(numbers.items(), key=lambda e: e[1]):
		if kind == "id" or (kind, name) in defined:
			f.write("\t<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n" % (kind, defined.get((kind, name), name), number))
	f.write("</resources>\n")
