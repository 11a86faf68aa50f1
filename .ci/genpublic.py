#!/usr/bin/env python3
# Run after adding resources. Writes src/main/res/values/public.xml: every resource defined under src/main/res, pinned to the id R.java gives it.
import re, os, glob, sys
root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
rjava = os.path.join(root, 'src/main/java/com/renverel/whereru/R.java')
ids = {}; cls = None
for line in open(rjava):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m: cls = m.group(1); continue
    m = re.match(r'\s*public static final int (\w+) = (\w+);', line)
    if m and cls != 'styleable': ids[(cls, m.group(1))] = int(m.group(2), 0)
res = os.path.join(root, 'src/main/res')
defined = set()
for d in os.listdir(res):
    typ = d.split('-')[0]
    path = os.path.join(res, d)
    if typ == 'values':
        for f in glob.glob(path + '/*.xml'):
            if f.endswith('public.xml'): continue
            txt = open(f, encoding='utf-8').read()
            for m in re.finditer(r'<(string|color|dimen|style|string-array|integer-array|array|attr|declare-styleable|item|bool|integer)\b([^>]*)>', txt):
                tag, attrs = m.group(1), m.group(2)
                n = re.search(r'\bname="([^"]+)"', attrs)
                if not n: continue
                name = n.group(1)
                if tag == 'item':
                    t = re.search(r'\btype="([^"]+)"', attrs)
                    if not t: continue
                    tag = t.group(1)
                tag = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                if tag == 'declare-styleable': continue
                defined.add((tag, name.replace('.', '_')))
    else:
        for f in os.listdir(path):
            defined.add((typ, f.split('.')[0]))
            if f.endswith('.xml') and typ in ('layout', 'menu', 'xml', 'drawable'):
                for m in re.finditer(r'@\+id/(\w+)', open(os.path.join(path, f), encoding='utf-8').read()):
                    defined.add(('id', m.group(1)))
lines = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Generated from R.java: pins each resource to the id the code was compiled with. -->', '<resources>']
missing = []
for typ, name in sorted(defined):
    if (typ, name) not in ids:
        missing.append((typ, name)); continue
    xmlname = name
    if typ == 'style':
        xmlname = name.replace('_', '.') if name == 'Theme_CustomDialog' else name
    lines.append('    <public type="%s" name="%s" id="0x%08x" />' % (typ, xmlname, ids[(typ, name)]))
# aapt checks public.xml before it reads the layouts: declare the ids that only layouts create
for typ, name in sorted(defined):
    if typ == 'id' and (typ, name) in ids:
        lines.append('    <item type="id" name="%s" />' % name)
lines.append('</resources>')
open(os.path.join(res, 'values/public.xml'), 'w').write('\n'.join(lines) + '\n')
if missing: print('not in R.java (no id pinned):', missing)
print(len(defined), 'resources pinned')
