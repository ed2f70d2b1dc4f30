#!/usr/bin/env python3
"""Unpacks the androidx/material .aar files that Maven copied into target/aars and runs aapt.

Usage: aars.py <project dir> <target dir> <framework-res.apk>

- classes.jar (and libs/*.jar) of each main aar go into target/classes, of each test aar into
  target/test-classes, so the compiler and the tests have them on their class path.
- res/ of each aar is copied with the small rewrites that Debian's aapt (v1, API 29) needs.
- aapt makes R for the project's manifest package, com.galvolia.calls.api and every aar that
  has resources, and target/resources.ap_ for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile

project, target, framework = sys.argv[1:4]
GEN = os.path.join(target, "generated-sources", "r")
RES = os.path.join(target, "aar-res")
EXTRA_PACKAGES = ["com.galvolia.calls.api"]


def unpack_classes(jar_bytes, dest):
    with zipfile.ZipFile(jar_bytes) as jar:
        for name in jar.namelist():
            if name.startswith("META-INF") or name.endswith("module-info.class") or name.endswith("/"):
                continue
            jar.extract(name, dest)


def rewrite_values(text, macros):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'<item type="id" (name="[^"]*")\s*>\s*</id>', r'<item type="id" \1/>', text)
    text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r"<macro name=\"[^\"]*\">[^<]*</macro>", "", text)
    return inline_macros(text, macros)


def fractions(text, names):
    for name in names:
        text = text.replace("@dimen/" + name + "<", "@fraction/" + name + "<").replace('"@dimen/' + name + '"', '"@fraction/' + name + '"')
    return re.sub(r'<dimen name="([^"]*)">([-0-9.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)


def inline_macros(text, macros):
    for _ in range(5):
        text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
    return text


def api_level(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def copy_res(src, dest, macros, percents):
    for folder in sorted(os.listdir(src)):
        if api_level(folder) > 29:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            out = os.path.join(dest, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            text = fractions(text, percents)
            if folder.startswith("values"):
                text = rewrite_values(text, macros)
            else:
                text = text.replace('"@id/', '"@+id/')
                text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
                text = inline_macros(text, macros)
            open(out, "w", encoding="utf-8").write(text)


def read_macros(res_dir):
    macros, percents = {}, set()
    for folder in os.listdir(res_dir):
        if folder.startswith("values"):
            for name in os.listdir(os.path.join(res_dir, folder)):
                text = open(os.path.join(res_dir, folder, name), encoding="utf-8").read()
                for m in re.finditer(r'<macro name="([^"]*)">([^<]*)</macro>', text):
                    macros[m.group(1)] = m.group(2).strip()
                percents.update(re.findall(r'<dimen name="([^"]*)">[-0-9.]+%</dimen>', text))
    return macros, percents


def unpack(kind, classes_dir):
    src = os.path.join(target, "aars", kind)
    res_dirs, packages = [], []
    if not os.path.isdir(src):
        return res_dirs, packages
    for aar in sorted(os.listdir(src)):
        base = aar[:-4]
        tmp = os.path.join(target, "aar-unpacked", base)
        if not os.path.isdir(tmp):
            with zipfile.ZipFile(os.path.join(src, aar)) as z:
                z.extractall(tmp)
            libs = os.path.join(tmp, "libs")
            jars = ["classes.jar"] + (["libs/" + j for j in sorted(os.listdir(libs))] if os.path.isdir(libs) else [])
            for jar in jars:
                if os.path.isfile(os.path.join(tmp, jar)):
                    unpack_classes(os.path.join(tmp, jar), classes_dir)
        res = os.path.join(tmp, "res")
        if kind == "main" and os.path.isdir(res) and os.listdir(res):
            manifest = open(os.path.join(tmp, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            dest = os.path.join(RES, base)
            if not os.path.isdir(dest):
                copy_res(res, dest, *read_macros(res))
            res_dirs.append(dest)
    return res_dirs, packages


res_dirs, packages = unpack("main", os.path.join(target, "classes"))
unpack("test", os.path.join(target, "test-classes"))

os.makedirs(GEN, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(project, "src", "main", "AndroidManifest.xml"),
       "-S", os.path.join(project, "src", "main", "res")]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["--extra-packages", ":".join(EXTRA_PACKAGES + packages), "-I", framework,
        "-J", GEN, "-F", os.path.join(target, "resources.ap_")]
subprocess.run(cmd, check=True)
