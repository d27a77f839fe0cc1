#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource under src/main/res that the given
R classes (com.dalritra.android.me.core.R, com.lornerex.R) name is pinned to the id they give.
Run from the project's root after adding resources."""
import os, re, glob
given = {}
for f in ("src/main/java/com/dalritra/android/me/core/R.java", "src/main/java/com/lornerex/R.java"):
    kind = None
    for line in open(f, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m: kind = m.group(1)
        m = re.search(r"static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m and kind != "styleable":
            given[(kind, m.group(1))] = int(m.group(2), 0)
have = set()
for path in glob.glob("src/main/res/*/*"):
    folder, name = path.split(os.sep)[-2:]
    kind = folder.split("-")[0]
    if kind != "values":
        have.add((kind, name.split(".")[0]))
        if kind == "layout":
            have.update(("id", i) for i in re.findall(r'@\+id/(\w+)', open(path, encoding="utf-8").read()))
    elif not name.startswith("public"):
        for t, attrs in re.findall(r'<([\w-]+)(\s[^>]*)>', open(path, encoding="utf-8").read()):
            n, typ = re.search(r'name="([\w.]+)"', attrs), re.search(r'type="(\w+)"', attrs)
            if n and (t != "item" or typ):
                have.add((typ.group(1) if typ else {"string-array": "array", "integer-array": "array"}.get(t, t),
                          n.group(1).replace(".", "_")))
ids, rows = set(), []
for (kind, name), v in sorted(given.items(), key=lambda kv: kv[1]):
    if (kind, name) in have and v not in ids:
        ids.add(v)
        rows.append(f'  <public type="{kind}" name="{name}" id="0x{v:08x}"/>\n')
        if kind == "id":  # aapt: a public id must be declared in values too
            rows.append(f'  <item type="id" name="{name}"/>\n')
with open("src/main/res/values/public.xml", "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by tools/pin-ids.py -->\n<resources>\n' + "".join(rows) + "</resources>\n")
