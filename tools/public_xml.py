#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml, which pins every resource defined under
src/main/res to the id that the first commit's R.java gives it, and values/ids.xml,
which declares the ids that layouts create with @+id/ (aapt wants them declared
before it can pin them). Run by the build before aapt."""
import os, re, sys

RES = "src/main/res"
R_JAVA = "src/main/java/com/PeltaRa/abyssesEnglish/R.java"
GENERATED = ("public.xml", "ids.xml")

ids = {}
kind = None
for line in open(R_JAVA):
    m = re.search(r"class (\w+) \{", line)
    if m:
        kind = m.group(1)
    m = re.search(r"int (\w+) = (\d+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = int(m.group(2))

defined, layout_ids = set(), set()
for folder in sorted(os.listdir(RES)):
    path = os.path.join(RES, folder)
    kind = folder.split("-")[0]
    for name in sorted(os.listdir(path)):
        if kind != "values":
            defined.add((kind, name.split(".")[0]))
            if name.endswith(".xml") and kind not in ("raw",):
                layout_ids.update(re.findall(r'@\+id/(\w+)', open(os.path.join(path, name)).read()))
            continue
        if name in GENERATED:
            continue
        text = open(os.path.join(path, name)).read()
        for tag, res_name in re.findall(r'<(bool|integer|string|string-array|integer-array|color|dimen|style|attr)\s+name="([\w.]+)"', text):
            defined.add(({"string-array": "array", "integer-array": "array"}.get(tag, tag), res_name.replace(".", "_")))
        for res_type, res_name in re.findall(r'<item\s+type="(\w+)"\s+name="(\w+)"', text):
            defined.add((res_type, res_name))
        # the values of an enum or flag attr are ids too
        defined.update(("id", res_name) for res_name in re.findall(r'<(?:enum|flag)\s+name="(\w+)"', text))
defined.update(("id", i) for i in layout_ids)

missing = sorted(d for d in defined if d not in ids)
if missing:
    sys.exit("resources with no id in R.java: %s" % missing)

def write(name, lines):
    with open(os.path.join(RES, "values", name), "w") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/public_xml.py -->\n<resources>\n')
        out.writelines("    %s\n" % l for l in lines)
        out.write("</resources>\n")

write("ids.xml", ['<item type="id" name="%s"/>' % i for i in sorted(layout_ids)])
write("public.xml", ['<public type="%s" name="%s" id="0x%08x"/>' % (k, n.replace("_", ".") if k == "style" else n, ids[(k, n)])
                     for k, n in sorted(defined, key=lambda d: ids[d])])
