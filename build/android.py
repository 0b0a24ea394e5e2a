#!/usr/bin/env python3
"""Does the Android part of the build with Debian's aapt (v1), in Maven's generate-sources phase.

Usage: android.py DEPENDENCY_LIST FRAMEWORK_RES_APK

- unzips every AAR that dependency:list names (in its order) and puts its classes.jar and libs/*.jar
  into target/classes, or target/test-classes for a test-scoped AAR;
- rewrites the AAR resources that aapt v1 can't read, then links the app's and every AAR's resources
  in ONE aapt run into target/resources.ap_ and the app's R into target/generated-sources/r;
- writes, for each library package, an R whose nested classes extend the app's;
- writes com/android/tools/test_config.properties, which Robolectric reads.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
app_res = os.path.join(base, "src", "main", "res")
gen = os.path.join(target, "generated-sources", "r")
aars = os.path.join(target, "aar")
apk = os.path.join(target, "resources.ap_")
APP_PACKAGE = "com.nordeto.simplecast"


def unzip_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith("/") or name.startswith("META-INF/") and not name.startswith("META-INF/services/"):
                continue
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as out:
                out.write(z.read(name))


def rewrite_res(res):
    """Makes an AAR's res/ readable by aapt v1."""
    for d in os.listdir(res):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    files = [os.path.join(r, f) for r, _, fs in os.walk(res) for f in fs if f.endswith(".xml")]
    macros = {}
    for f in files:
        if os.path.basename(os.path.dirname(f)).startswith("values"):
            text = open(f, encoding="utf-8").read()
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[name] = value
    for f in files:
        text = open(f, encoding="utf-8").read()
        new = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        if os.path.basename(os.path.dirname(f)).startswith("values"):
            new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", new)
            new = re.sub(r"<id name=", '<item type="id" name=', new)
            new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            new = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
            new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                         r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
        else:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(f, "w", encoding="utf-8") as out:
                out.write(new)


def main(dependency_list, framework):
    shutil.rmtree(aars, ignore_errors=True)
    res_dirs, packages = [], []
    for line in open(dependency_list, encoding="utf-8"):
        m = re.search(r":(compile|provided|runtime|test|system):(\S+\.aar)", line)
        if not m:
            continue
        scope, aar = m.groups()
        dest = os.path.join(aars, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        classes = os.path.join(target, "test-classes" if scope == "test" else "classes")
        jars = [os.path.join(dest, "classes.jar")]
        libs = os.path.join(dest, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                unzip_jar(jar, classes)
        if scope == "test":
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml")).read()).group(1)
        packages.append(package)
        res = os.path.join(dest, "res")
        if os.path.isdir(res):
            rewrite_res(res)
            res_dirs.append(res)

    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", app_res]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-I", framework, "-J", gen, "-F", apk]
    subprocess.run(command, check=True)

    app_r = os.path.join(gen, *APP_PACKAGE.split("."), "R.java")
    text = open(app_r, encoding="utf-8").read()
    open(app_r, "w", encoding="utf-8").write(text.replace("public static final class", "public static class"))
    kinds = re.findall(r"public static class (\w+) \{", text.replace("public static final class", "public static class"))
    for package in sorted(set(packages) - {APP_PACKAGE}):
        folder = os.path.join(gen, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as out:
            out.write("package %s;\n\npublic final class R {\n" % package)
            for kind in kinds:
                out.write("    public static final class %s extends %s.R.%s {}\n" % (kind, APP_PACKAGE, kind))
            out.write("}\n")

    tools = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(tools, exist_ok=True)
    with open(os.path.join(tools, "test_config.properties"), "w", encoding="utf-8") as out:
        out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                  % (manifest, apk, APP_PACKAGE))


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
