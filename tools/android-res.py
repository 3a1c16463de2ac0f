#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for, run by the pom before compiling.

1. Every AAR that maven-dependency-plugin copied to target/aar/{main,test} is opened: its
   classes.jar and libs/*.jar go into target/classes (test-only AARs into target/test-classes),
   since Maven puts no AAR on a class path.
2. The libraries' res/ folders are rewritten into what Debian's aapt v1 accepts, then compiled in
   one run with src/main/res into target/resources.apk.
3. The hand-written R.java keeps its values: the build fails where aapt gave a resource another id.
   The libraries get one R (package ru.braleria.libres) and, per library package, an R whose nested
   classes extend it.
4. Robolectric finds the compiled resources through com/android/tools/test_config.properties.
"""
import io
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID = 'http://schemas.android.com/apk/res/android'
AAPT = 'http://schemas.android.com/aapt'
for prefix, uri in (('android', ANDROID), ('aapt', AAPT), ('app', 'http://schemas.android.com/apk/res-auto'),
                    ('tools', 'http://schemas.android.com/tools')):
    ET.register_namespace(prefix, uri)


def unpack_classes(aar, out):
    """Puts the classes of an AAR's jars into the folder out; returns its package."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        for jar in [n for n in names if n == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', n)]:
            with zipfile.ZipFile(io.BytesIO(z.read(jar))) as j:
                for n in j.namelist():
                    if n.endswith('/') or n.endswith('module-info.class') or n.startswith('META-INF/versions/'):
                        continue
                    path = os.path.join(out, n)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, 'wb') as f:
                        f.write(j.read(n))
        return package


def extract_res(aar, out):
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n.startswith('res/') and not n.endswith('/'):
                v = re.search(r'-v(\d+)(-|/)', n.split('/')[1] + '/')
                if v and int(v.group(1)) >= 30:  # API 30+ attributes are missing from aapt's framework
                    continue
                path = os.path.join(out, n)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, 'wb') as f:
                    f.write(z.read(n))


MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>\s*')


def rewrite_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">([^<]*)</id>', r'<item type="id" name="\1">\2</item>', text)
    text = MACRO.sub('', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    return with_macros(text, macros)


def with_macros(text, macros):
    return re.sub(r'@macro/([\w.]+)', lambda m: with_macros(macros[m.group(1)], macros), text)


INLINE_TYPE = {'android:animation': 'animator', 'android:interpolator': 'interpolator',
               'android:fillColor': 'color', 'android:strokeColor': 'color'}


def split_inline(path, res_dir):
    """Moves each <aapt:attr> block into a file of its own and points the parent's attribute at it."""
    tree = ET.parse(path)
    base = os.path.splitext(os.path.basename(path))[0]
    count = [0]

    def walk(node):
        for child in list(node):
            if child.tag == '{%s}attr' % AAPT:
                attr = child.get('name')
                inner = next(iter(child))
                walk(inner)
                count[0] += 1
                kind = INLINE_TYPE.get(attr, 'drawable')
                name = '%s__%d' % (base, count[0])
                os.makedirs(os.path.join(res_dir, kind), exist_ok=True)
                ET.ElementTree(inner).write(os.path.join(res_dir, kind, name + '.xml'), 'utf-8', True)
                node.remove(child)
                node.set('{%s}%s' % (ANDROID, attr.split(':')[1]), '@%s/%s' % (kind, name))
            else:
                walk(child)

    walk(tree.getroot())
    tree.write(path, 'utf-8', True)


def rewrite_res(res_dir, macros):
    for folder in sorted(os.listdir(res_dir)):
        for name in sorted(os.listdir(os.path.join(res_dir, folder))):
            path = os.path.join(res_dir, folder, name)
            if not name.endswith('.xml'):
                continue
            with open(path, encoding='utf-8') as f:
                text = f.read()
            if folder.startswith('values'):
                text = rewrite_values(text, macros)
            else:
                text = with_macros(re.sub(r'"@id/', '"@+id/', text), macros)
            with open(path, 'w', encoding='utf-8') as f:
                f.write(text)
            if 'aapt:attr' in text:
                split_inline(path, res_dir)


def lstar_apk():
    """androidx.core names android:lStar (API 31), which the API 29 framework lacks."""
    d = os.path.join(T, 'lstar')
    os.makedirs(os.path.join(d, 'res/values'), exist_ok=True)
    with open(os.path.join(d, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="%s" package="android"/>\n' % ANDROID)
    with open(os.path.join(d, 'res/values/attrs.xml'), 'w') as f:
        f.write('<resources><attr name="lStar" format="float"/>'
                '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    apk = os.path.join(d, 'lstar.apk')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', d + '/AndroidManifest.xml', '-S', d + '/res',
                    '-I', FRAMEWORK, '-F', apk], check=True, capture_output=True)
    return apk


def r_values(java):
    """{(type, name): value} of the int fields in an R.java."""
    out = {}
    for kind, body in re.findall(r'static (?:final )?class (\w+) \{(.*?)\n    \}', java, re.S):
        for name, value in re.findall(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', body):
            out[(kind, name)] = int(value, 0)
    return out


def main():
    packages = set()
    res_dirs = []
    for scope, classes in (('main', T + '/classes'), ('test', T + '/test-classes')):
        folder = os.path.join(T, 'aar', scope)
        for aar in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
            if scope == 'test' and os.path.exists(os.path.join(T, 'aar/main', aar)):
                continue
            package = unpack_classes(os.path.join(folder, aar), classes)
            if scope == 'main':
                packages.add(package)
                out = os.path.join(T, 'aar-res', aar[:-4])
                shutil.rmtree(out, ignore_errors=True)
                extract_res(os.path.join(folder, aar), out)
                if os.path.isdir(out + '/res'):
                    res_dirs.append(out + '/res')

    macros = {}
    for res in res_dirs:
        for folder in os.listdir(res):
            if folder.startswith('values'):
                for name in os.listdir(os.path.join(res, folder)):
                    with open(os.path.join(res, folder, name), encoding='utf-8') as f:
                        macros.update(MACRO.findall(f.read()))
    for res in res_dirs:
        rewrite_res(res, macros)

    gen = os.path.join(T, 'r-gen')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-I', FRAMEWORK, '-I', lstar_apk(), '-M', 'src/main/AndroidManifest.xml',
           '-S', 'src/main/res'] + [x for r in res_dirs for x in ('-S', r)] + \
          ['-F', T + '/resources.apk', '-J', gen]
    run = subprocess.run(cmd, capture_output=True, text=True)
    errors = [l for l in run.stderr.splitlines() if 'entry index' not in l and 'entry count' not in l]
    if run.returncode != 0:
        sys.exit('aapt failed:\n' + '\n'.join(errors))

    with open(os.path.join(gen, 'ru/braleria/app/R.java'), encoding='utf-8') as f:
        generated = f.read()
    with open('src/main/java/ru/braleria/app/R.java', encoding='utf-8') as f:
        written = r_values(f.read())
    compiled = r_values(generated)
    wrong = ['R.%s.%s: R.java %d, aapt %d' % (k + (v, compiled[k])) for k, v in written.items()
             if k in compiled and compiled[k] != v]
    if wrong:
        sys.exit('res/values/public.xml disagrees with R.java:\n' + '\n'.join(wrong))

    src = os.path.join(T, 'generated-sources/r')
    shutil.rmtree(src, ignore_errors=True)
    os.makedirs(os.path.join(src, 'ru/braleria/libres'))
    shutil.rmtree(os.path.join(gen, 'ru'))
    base = generated.replace('package ru.braleria.app;', 'package ru.braleria.libres;')
    base = re.sub(r'public static final class (\w+) \{', r'public static class \1 {', base)
    with open(os.path.join(src, 'ru/braleria/libres/R.java'), 'w', encoding='utf-8') as f:
        f.write(base)
    kinds = re.findall(r'public static class (\w+) \{', base)
    for package in sorted(packages):
        path = os.path.join(src, *package.split('.'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w') as f:
            f.write('package %s;\npublic final class R {\n%s}\n' % (package, ''.join(
                '    public static final class %s extends ru.braleria.libres.R.%s {}\n' % (k, k) for k in kinds)))

    config = os.path.join(T, 'test-classes/com/android/tools')
    os.makedirs(config, exist_ok=True)
    here = os.getcwd()
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s/%s/resources.apk\n' % (here, T))
        f.write('android_merged_manifest=%s/src/main/AndroidManifest.xml\n' % here)
        f.write('android_merged_resources=%s/src/main/res\n' % here)
        f.write('android_merged_assets=%s/src/main/assets\n' % here)
        f.write('android_custom_package=ru.braleria.app\n')


if __name__ == '__main__':
    main()
