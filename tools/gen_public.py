#!/usr/bin/env python3
"""gen_public.py <java src dir> <app res dir> <out res dir>: write <out>/values/public.xml pinning every id
of the given R.java files (decimal or hex) whose resource src/main/res defines, so aapt keeps those ids."""
import sys, re, pathlib
src, res, out = map(pathlib.Path, sys.argv[1:4])
defined = set()
for f in res.rglob('*'):
    if not f.is_file(): continue
    kind = f.parent.name.split('-')[0]
    if kind == 'values':
        for m in re.finditer(r'<(string|plurals|color|dimen|bool|integer|array|string-array|style|item)\s[^>]*?name="([^"]+)"(?:[^>]*?type="(\w+)")?', f.read_text(encoding='utf-8')):
            t = m.group(3) or {'string-array': 'array'}.get(m.group(1), m.group(1))
            defined.add((t, m.group(2)))
    else:
        defined.add((kind, f.name.split('.')[0]))
        if kind == 'layout':
            for m in re.finditer(r'@\+id/(\w+)', f.read_text(encoding='utf-8')): defined.add(('id', m.group(1)))
rows = set()
for r in src.rglob('R.java'):
    typ = None
    for line in r.read_text().splitlines():
        m = re.search(r'class\s+(\w+)\s*\{', line)
        if m: typ = m.group(1); continue
        m = re.search(r'\bint\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', line)
        if m and typ and typ != 'styleable' and (typ, m.group(1)) in defined:
            rows.add(f'  <public type="{typ}" name="{m.group(1)}" id="0x{int(m.group(2), 0):08x}"/>')
d = out / 'values'; d.mkdir(parents=True, exist_ok=True)
(d / 'public.xml').write_text('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(sorted(rows)) + '\n</resources>\n')
print(len(rows), 'public ids')
