#!/usr/bin/env python3
"""Writes the library licence report the settings' licences screen reads from the class path
(src/main/resources/app/pritanix/settings/libraries.json): one entry per runtime library in
tools/lock.txt, with the licences its POM (or a parent POM) declares, from the local Maven
repository. Run after tools/lock.txt changes and the dependencies are fetched."""
import json, os, re, sys
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
REPO = os.path.expanduser('~/.m2/repository')
OUT = os.path.join(ROOT, 'src/main/resources/app/pritanix/settings/libraries.json')


def pom(group, artifact, version):
    path = os.path.join(REPO, *group.split('.'), artifact, version, f'{artifact}-{version}.pom')
    if not os.path.exists(path):
        return None
    text = re.sub(r'\sxmlns(:\w+)?="[^"]+"', '', open(path, encoding='utf-8').read(), count=1)
    return ET.fromstring(text.encode('utf-8'))


def describe(group, artifact, version):
    """The POM's name and licences, looking up parent POMs for licences not declared."""
    name, licences, seen = None, [], 0
    while group and seen < 5:
        root = pom(group, artifact, version)
        if root is None:
            break
        name = name or (root.findtext('name') or '').strip() or None
        for lic in root.findall('licenses/license'):
            licences.append(((lic.findtext('name') or '').strip(), (lic.findtext('url') or '').strip()))
        if licences:
            break
        parent = root.find('parent')
        if parent is None:
            break
        group, artifact, version = (parent.findtext(k) for k in ('groupId', 'artifactId', 'version'))
        seen += 1
    return name, licences


def main():
    libraries, terms = [], {}
    for line in open(os.path.join(ROOT, 'tools/lock.txt')):
        line = line.strip()
        if not line or line.startswith('#') or line.endswith(':test'):
            continue
        group, artifact, version = line.split(':')[:3]
        name, licences = describe(group, artifact, version)
        keys = []
        for lic_name, url in licences:
            key = re.sub(r'[^A-Za-z0-9.]+', '-', lic_name or url).strip('-')
            terms.setdefault(key, {'name': lic_name or key, 'url': url or None})
            keys.append(key)
        libraries.append({
            'uniqueId': f'{group}:{artifact}',
            'name': name or artifact,
            'artifactVersion': version,
            'licenses': keys,
        })
    with open(OUT, 'w', encoding='utf-8') as f:
        json.dump({'libraries': libraries, 'licenses': terms}, f, indent=1, sort_keys=True)
        f.write('\n')
    print(f'{len(libraries)} libraries, {len(terms)} licences -> {os.path.relpath(OUT, ROOT)}', file=sys.stderr)


if __name__ == '__main__':
    main()
