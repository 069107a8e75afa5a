"""R classes and compiled resources from the app's res/ and the AARs' (build.md pitfall 7).

aapt.py MAIN AAR_RES TARGET SOURCES: runs Debian's aapt over MAIN/AndroidManifest.xml, MAIN/res and each AAR's res/,
writing R.java for the app and for every AAR package to SOURCES, the resource package to
TARGET/resources.ap_, and the file through which Robolectric finds both.
"""
import os, re, subprocess, sys

main, aars, target, gen = sys.argv[1:5]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-I', FRAMEWORK,
           '-M', os.path.join(main, 'AndroidManifest.xml'), '-J', gen, '-F', os.path.join(target, 'resources.ap_')]
if os.path.isdir(os.path.join(main, 'res')):
    command += ['-S', os.path.join(main, 'res')]
packages = []
for name in sorted(os.listdir(aars)):
    manifest = open(os.path.join(aars, name, 'AndroidManifest.xml')).read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    res = os.path.join(aars, name, 'res')
    if os.path.isdir(res):
        command += ['-S', res]
command += ['--extra-packages', ':'.join(sorted(set(packages)))]
subprocess.run(command, check=True)
config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as out:
    out.write('android_merged_manifest=%s\n' % os.path.abspath(os.path.join(main, 'AndroidManifest.xml')))
    out.write('android_resource_apk=%s\n' % os.path.abspath(os.path.join(target, 'resources.ap_')))
    out.write('android_custom_package=com.norveren.gadgetwatch\n')
