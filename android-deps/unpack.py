"""Unpacks the copied AARs and jars (build.md pitfalls 3, 4, 7).

unpack.py LIBS CLASSES RES: every jar, and every AAR's classes.jar and libs/*.jar, goes into CLASSES, with each
META-INF/*.kotlin_module renamed after its artifact so none overwrites another, and no manifest, signature or
module-info. Each AAR's res/ and AndroidManifest.xml go to RES/<artifact>/, for the app's aapt step.
"""
import io, os, re, shutil, sys, zipfile

libs, classes, res = sys.argv[1:4]
NEWER = b'lStar'
SKIP = re.compile(r'^(META-INF/(MANIFEST\.MF|[^/]*\.(SF|RSA|DSA|EC))|(META-INF/versions/\d+/)?module-info\.class)$')


def merge(jar_bytes, name):
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as jar:
        for entry in jar.infolist():
            path = entry.filename
            if entry.is_dir() or SKIP.match(path):
                continue
            if path.startswith('META-INF/') and path.endswith('.kotlin_module'):
                path = 'META-INF/%s__%s' % (name, path[len('META-INF/'):].replace('/', '_'))
            target = os.path.join(classes, path)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, 'wb') as out:
                out.write(jar.read(entry))


shutil.rmtree(res, ignore_errors=True)
for file in sorted(os.listdir(libs)):
    name, ext = os.path.splitext(file)
    path = os.path.join(libs, file)
    if ext == '.jar':
        merge(open(path, 'rb').read(), name)
        continue
    if ext != '.aar':
        continue
    with zipfile.ZipFile(path) as aar:
        for entry in aar.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                merge(aar.read(entry), name)
            elif re.match(r'res/[^/]*-v3\d', entry):
                continue
            elif entry.startswith('res/') and not entry.endswith('/') or entry == 'AndroidManifest.xml':
                target = os.path.join(res, name, entry)
                os.makedirs(os.path.dirname(target), exist_ok=True)
                data = aar.read(entry)
                if '/values' in entry:
                    # Debian's aapt reads only the older <item type="id"/> form of an id.
                    data = re.sub(rb'<id name="([^"]+)"\s*(/>|></id>)', rb'<item type="id" name="\1"/>', data)
                    # nor knows the framework attributes of API 30 and later that it lacks
                    data = re.sub(rb'\s*<attr name="android:(%s)"\s*/>' % NEWER, b'', data)
                with open(target, 'wb') as out:
                    out.write(data)
