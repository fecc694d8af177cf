#!/usr/bin/env python3
"""Build step (generate-resources): unpacks the AARs that maven-dependency-plugin copied to target/aars,
puts their classes on the class path (target/classes), and links the app's res with every AAR's res
through Debian's aapt into target/resources.ap_, whose library R classes go to target/generated-r.

The resource ids must equal those of src/main/java/com/zalbemex/R.java: a public.xml is written for every
resource that src/main/res defines. Robolectric finds the manifest and the packaged table through
com/android/tools/test_config.properties on the test class path.

Usage: aar.py <project dir> <framework-res.apk>
"""
import os, re, shutil, subprocess, sys, zipfile

base, framework = sys.argv[1], sys.argv[2]
target = os.path.join(base, 'target')
aars = os.path.join(target, 'aars')
unpacked = os.path.join(target, 'aar')
classes = os.path.join(target, 'classes')
res = os.path.join(base, 'src', 'main', 'res')
assets = os.path.join(base, 'src', 'main', 'assets')
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
rjava = os.path.join(base, 'src', 'main', 'java', 'com', 'zalbemex', 'R.java')

os.makedirs(classes, exist_ok=True)
shutil.rmtree(unpacked, ignore_errors=True)

def fix_res(d):
    # aapt 1 reads ids only as <item type="id">, and knows no android:lStar (newer than its platform resources)
    for root, _, files in os.walk(d):
        if not (os.path.basename(root).startswith('values') or os.path.basename(root).startswith('color')):
            continue
        for f in files:
            p = os.path.join(root, f)
            s = open(p, encoding='utf-8').read()
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            t = re.sub(r'\s*android:lStar="[^"]*"', '', t)
            t = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', t)
            t = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', t)
            if t != s:
                open(p, 'w', encoding='utf-8').write(t)

libs = []
for root, _, files in os.walk(aars):
    for f in sorted(files):
        if not f.endswith('.aar'):
            continue
        out = os.path.join(unpacked, f[:-4])
        with zipfile.ZipFile(os.path.join(root, f)) as z:
            z.extractall(out)
        jars = [os.path.join(out, 'classes.jar')]
        libdir = os.path.join(out, 'libs')
        if os.path.isdir(libdir):
            jars += [os.path.join(libdir, j) for j in os.listdir(libdir) if j.endswith('.jar')]
        for j in jars:
            if os.path.exists(j):
                with zipfile.ZipFile(j) as z:
                    for n in z.namelist():
                        if n.endswith('.class') and not n.startswith('META-INF/'):
                            z.extract(n, classes)
        m = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
        pkg = re.search(r'package="([^"]+)"', m).group(1)
        r = os.path.join(out, 'res')
        if os.path.isdir(r) and os.listdir(r):
            fix_res(r)
            libs.append((pkg, r))

# public.xml: one line per resource that src/main/res defines, with the id R.java gives it
ids = {}
kind = None
for line in open(rjava, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r'\s*public static int (\w+) = (\d+);', line)
    if m:
        ids[(kind, m.group(1))] = int(m.group(2))

defined = set()
if os.path.isdir(res):
    for d in os.listdir(res):
        t = d.split('-')[0]
        for f in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, f)
            if t == 'values':
                s = open(p, encoding='utf-8').read()
                for k, n in re.findall(r'<(string|plurals|style|color|dimen|array|string-array|integer-array|bool|integer|attr)\s+name="([^"]+)"', s):
                    k = {'string-array': 'array', 'integer-array': 'array'}.get(k, k)
                    defined.add((k, n.replace('.', '_')))
                for n in re.findall(r'<item\s+type="id"\s+name="([^"]+)"', s):
                    defined.add(('id', n))
            else:
                defined.add((t, f.split('.')[0]))
                if f.endswith('.xml'):
                    for n in re.findall(r'@\+id/(\w+)', open(p, encoding='utf-8').read()):
                        defined.add(('id', n))

pub = os.path.join(target, 'public-res', 'values')
shutil.rmtree(os.path.dirname(pub), ignore_errors=True)
os.makedirs(pub)
with open(os.path.join(pub, 'public.xml'), 'w', encoding='utf-8') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (k, n) in sorted(defined):
        if k == 'id':
            o.write('    <item type="id" name="%s"/>\n' % n)
        if (k, n) in ids:
            o.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (k, n, ids[(k, n)]))
    o.write('</resources>\n')

gen = os.path.join(target, 'generated-r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', manifest]
if os.path.isdir(res):
    cmd += ['-S', res]
cmd += ['-S', os.path.dirname(pub)]
for _, r in libs:
    cmd += ['-S', r]
if os.path.isdir(assets):
    cmd += ['-A', assets]
cmd += ['-I', framework, '-F', os.path.join(target, 'resources.ap_'), '-m', '-J', gen, '--custom-package', 'com.zalbemex',
        '--extra-packages', ':'.join(sorted({p for p, _ in libs}))]
subprocess.run(cmd, check=True)
own = os.path.join(gen, 'com', 'zalbemex', 'R.java')
if os.path.exists(own):
    os.remove(own)

cfg = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, 'test_config.properties'), 'w') as o:
    o.write('android_merged_manifest=%s\n' % manifest)
    o.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
    o.write('android_custom_package=com.zalbemex\n')
