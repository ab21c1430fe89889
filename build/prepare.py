#!/usr/bin/env python3
"""Build step run by Maven before the compile (see pom.xml).

1. Puts the classes of every AAR in target/aar on the class path (target/classes).
2. Compiles the app's resources with every AAR's resources through Debian's aapt into
   target/resources.ap_, and fails when aapt's ids drift from the committed R.java.
3. Writes the R classes that the libraries' code reads, from each AAR's R.txt and aapt's ids.
4. Links src/main/java into target/main-src, less the sources named in the arguments.
5. Writes the file through which Robolectric finds the manifest and the resources.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
AARS = os.path.join(TARGET, 'aar')
CLASSES = os.path.join(TARGET, 'classes')
LIB_RES = os.path.join(TARGET, 'aar-res')
GEN_APP_R = os.path.join(TARGET, 'generated-sources', 'aapt')
GEN_LIB_R = os.path.join(TARGET, 'generated-sources', 'library-r')
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
APP_RES = os.path.join(ROOT, 'src', 'main', 'res')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.zalririo.app'


def aar_files():
    return sorted(f for f in os.listdir(AARS) if f.endswith('.aar'))


def unpack_classes(aars):
    stamp = os.path.join(TARGET, 'aar-classes.stamp')
    listing = '\n'.join(aars)
    if os.path.exists(stamp) and open(stamp).read() == listing:
        return
    os.makedirs(CLASSES, exist_ok=True)
    for name in aars:
        with zipfile.ZipFile(os.path.join(AARS, name)) as aar:
            for entry in aar.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    with aar.open(entry) as jar_file, zipfile.ZipFile(jar_file) as jar:
                        for member in jar.namelist():
                            if member.endswith('/') or member.endswith('module-info.class') \
                                    or member.startswith('META-INF/') and member.endswith(('.SF', '.RSA', '.DSA')):
                                continue
                            jar.extract(member, CLASSES)
    open(stamp, 'w').write(listing)


def aar_package(aar):
    manifest = aar.read('AndroidManifest.xml').decode('utf-8')
    return re.search(r'package="([^"]+)"', manifest).group(1)


def unpack_library_res(aars):
    """Returns (res dirs, [(package, R.txt text)]), with aapt2-only syntax rewritten for aapt."""
    shutil.rmtree(LIB_RES, ignore_errors=True)
    res_dirs, r_txts = [], []
    for name in aars:
        with zipfile.ZipFile(os.path.join(AARS, name)) as aar:
            entries = aar.namelist()
            if 'R.txt' in entries:
                text = aar.read('R.txt').decode('utf-8')
                if text.strip():
                    r_txts.append((aar_package(aar), text))
            res = [e for e in entries if e.startswith('res/') and not e.endswith('/')]
            if not res:
                continue
            out = os.path.join(LIB_RES, name[:-4])
            for entry in res:
                data = aar.read(entry)
                if entry.endswith('.xml'):
                    text = data.decode('utf-8')
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
                    text = re.sub(r'\s*android:lStar="[^"]*"', '', text)
                    data = text.encode('utf-8')
                path = os.path.join(out, entry)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, 'wb') as f:
                    f.write(data)
            res_dirs.append(os.path.join(out, 'res'))
    return res_dirs, r_txts


def run_aapt(res_dirs):
    shutil.rmtree(GEN_APP_R, ignore_errors=True)
    os.makedirs(GEN_APP_R)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-S', APP_RES]
    for res in res_dirs:
        command += ['-S', res]
    command += ['-I', FRAMEWORK, '--min-sdk-version', '26', '--target-sdk-version', '35',
                '-J', GEN_APP_R, '-F', os.path.join(TARGET, 'resources.ap_')]
    subprocess.run(command, check=True)
    return open(os.path.join(GEN_APP_R, *APP_PACKAGE.split('.'), 'R.java')).read()


def parse_r(source):
    """(type, name) -> the Java literal of its value, for ints and int arrays."""
    values, kind = {}, None
    for match in re.finditer(
            r'class (\w+)\s*\{|int\[\]\s+(\w+)\s*=\s*(\{[^}]*\})|int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)', source):
        if match.group(1):
            kind = match.group(1)
        elif match.group(2):
            values[(kind, match.group(2))] = ' '.join(match.group(3).split())
        else:
            values[(kind, match.group(4))] = match.group(5)
    return values


def check_drift(app_r):
    committed = parse_r(open(os.path.join(ROOT, 'src', 'main', 'java', *APP_PACKAGE.split('.'), 'R.java')).read())
    generated = parse_r(app_r)
    drift = [f'{k[0]}.{k[1]}: {v} != {generated.get(k)}' for k, v in committed.items()
             if k[0] != 'R' and int(v, 16) != int(generated.get(k, '0'), 16)]
    if drift:
        sys.exit('resource ids drifted from R.java:\n' + '\n'.join(drift))


def write_library_r(app_r, r_txts):
    values = parse_r(app_r)
    shutil.rmtree(GEN_LIB_R, ignore_errors=True)
    by_package = {}
    for package, text in r_txts:
        fields = by_package.setdefault(package, {})
        for line in text.splitlines():
            parts = line.split(' ', 3)
            if len(parts) < 3:
                continue
            kind, name = parts[1], parts[2]
            value = values.get((kind, name))
            if value is None and name.endswith('_android_lStar'):
                value = values.get((kind, name[:-len('_android_lStar')] + '_lStar'))
            if value is None:
                continue
            array = parts[0] == 'int[]'
            fields.setdefault(kind, {})[name] = ('int[]' if array else 'int', value)
    for package, fields in by_package.items():
        if package == APP_PACKAGE:
            continue
        lines = [f'package {package};', '', 'public final class R {']
        for kind, members in sorted(fields.items()):
            lines.append(f'    public static final class {kind} {{')
            for name, (java_type, value) in sorted(members.items()):
                lines.append(f'        public static final {java_type} {name} = {value};')
            lines.append('    }')
        lines.append('}')
        path = os.path.join(GEN_LIB_R, *package.split('.'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w') as f:
            f.write('\n'.join(lines) + '\n')


def link_sources(excluded):
    source_root = os.path.join(ROOT, 'src', 'main', 'java')
    out = os.path.join(TARGET, 'main-src')
    shutil.rmtree(out, ignore_errors=True)
    excluded = {os.path.normpath(e) for e in excluded}
    for directory, _, files in os.walk(source_root):
        for name in files:
            path = os.path.join(directory, name)
            relative = os.path.relpath(path, source_root)
            if relative in excluded or os.path.relpath(path, ROOT) in excluded:
                continue
            link = os.path.join(out, relative)
            os.makedirs(os.path.dirname(link), exist_ok=True)
            os.symlink(path, link)


def write_test_config():
    assets = os.path.join(TARGET, 'assets')
    os.makedirs(assets, exist_ok=True)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write(f'android_merged_manifest={MANIFEST}\n'
                f'android_merged_assets={assets}\n'
                f'android_resource_apk={os.path.join(TARGET, "resources.ap_")}\n'
                f'android_custom_package={APP_PACKAGE}\n')


def main():
    aars = aar_files()
    unpack_classes(aars)
    res_dirs, r_txts = unpack_library_res(aars)
    app_r = run_aapt(res_dirs)
    check_drift(app_r)
    write_library_r(app_r, r_txts)
    link_sources(' '.join(sys.argv[1:]).split())
    write_test_config()


if __name__ == '__main__':
    main()
