#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks each AAR (target/aars.txt, written by maven-dependency-plugin) and puts its
   classes.jar and libs/*.jar classes into target/classes, so javac and the tests see them.
2. Rewrites the AARs' res for Debian's aapt v1 (see the README).
3. Builds target/extra.apk: a small "android" package with the framework attrs, colors and
   dimens that android-all 35 has and framework-res.apk (API 29) lacks, at their real ids.
4. Links src/main/AndroidManifest.xml and src/main/res with the AARs' res into
   target/resources.ap_ (Robolectric reads it) and target/aapt/R.txt.
5. Checks that each id of the first commit's R classes equals the linked one (anim, animator,
   attr and styleable are left to aapt and skipped); a mismatch fails the build.
6. Writes an R class for each AAR package, with the linked values, to target/generated-sources/r.

Usage: resources.py TARGET_DIR ANDROID_ALL_JAR
"""
import os, re, shutil, subprocess, sys, zipfile

TARGET, ANDROID_ALL = sys.argv[1], sys.argv[2]
BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
RES = os.path.join(BASE, "src/main/res")
CHECKED = ["src/main/java/com/zallevex/remotie/R.java", "src/main/java/hotchemi/android/rate/R.java",
           "stubs/com/connectsdk/R.java"]
SKIPPED_TYPES = {"anim", "animator", "attr", "styleable"}


def run(*cmd, **kw):
    r = subprocess.run(cmd, capture_output=True, text=True, **kw)
    if r.returncode:
        sys.exit("resources: %s failed:\n%s%s" % (cmd[0], r.stdout, r.stderr))
    return r.stdout


def unpack(aars):
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    out = []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(TARGET, "aar", name)
        stamp = os.path.join(dest, ".unpacked")
        if not os.path.exists(stamp):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(dest)
            jars = [os.path.join(dest, "classes.jar")]
            libs = os.path.join(dest, "libs")
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
            open(stamp, "w").close()
        out.append(dest)
    return out


def rewrite_values(text):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r"\1/>", text)
    text = re.sub(r"<macro\s+name=\"[^\"]*\">[^<]*</macro>", "", text)
    text = re.sub(r'<dimen\s+name="([^"]*)">\s*([-0-9.]+%)\s*</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def styleable(m):
        return re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                      lambda a: re.sub(r'\s+format="[^"]*"', "", a.group(0)), m.group(0))
    return re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)


def rewrite_res(src, dest):
    macros = {}
    for root, _, files in os.walk(src):
        for f in files:
            if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                with open(os.path.join(root, f), encoding="utf-8") as h:
                    for m in re.finditer(r'<macro\s+name="([^"]*)">([^<]*)</macro>', h.read()):
                        macros[m.group(1)] = m.group(2).strip()
    for root, _, files in os.walk(src):
        rel = os.path.relpath(root, src)
        os.makedirs(os.path.join(dest, rel), exist_ok=True)
        for f in files:
            s, d = os.path.join(root, f), os.path.join(dest, rel, f)
            if not f.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            with open(s, encoding="utf-8") as h:
                text = h.read()
            if os.path.basename(root).startswith("values"):
                text = rewrite_values(text)
            else:
                text = text.replace('"@id/', '"@+id/')
            for k, v in macros.items():
                text = text.replace("@macro/" + k, v)
            with open(d, "w", encoding="utf-8") as h:
                h.write(text)


def extra_apk():
    apk = os.path.join(TARGET, "extra.apk")
    if os.path.exists(apk):
        return apk
    dump = run("aapt", "dump", "resources", FRAMEWORK).replace("^attr-private/", "attr/")
    have = set(re.findall(r"spec resource 0x\w+ android:(\w+/\w+):", dump))
    types = {"attr": "1", "color": "6", "dimen": "5"}
    javap = run("javap", "-constants", "-cp", ANDROID_ALL, *["android.R$" + t for t in types])
    entries, kind = [], None
    for line in javap.splitlines():
        m = re.search(r"class android\.R\$(\w+)", line)
        if m:
            kind = m.group(1)
        m = re.search(r"public static final int (\w+) = (-?\d+);", line)
        if m and kind and kind + "/" + m.group(1) not in have:
            entries.append((kind, m.group(1), int(m.group(2)) & 0xffffffff))
    work = os.path.join(TARGET, "extra")
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(os.path.join(work, "res/values"))
    with open(os.path.join(work, "AndroidManifest.xml"), "w") as h:
        h.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    values = {"attr": '<attr name="%s"/>', "color": '<color name="%s">#000000</color>',
              "dimen": '<dimen name="%s">0dp</dimen>'}
    with open(os.path.join(work, "res/values/values.xml"), "w") as h:
        h.write("<resources>\n")
        for kind, name, _ in sorted(entries):
            h.write("  " + values[kind] % name + "\n")
        for kind, name, rid in sorted(entries):
            h.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, rid))
        h.write("</resources>\n")
    run("aapt", "package", "-f", "-x", "-M", os.path.join(work, "AndroidManifest.xml"),
        "-S", os.path.join(work, "res"), "-I", FRAMEWORK, "-F", apk)
    return apk


def read_rtxt(path):
    values, arrays = {}, {}
    with open(path) as h:
        for line in h:
            parts = line.split(None, 3)
            if len(parts) < 4:
                continue
            if parts[0] == "int[]":
                arrays[parts[2]] = parts[3].strip()
            else:
                values[(parts[1], parts[2])] = parts[3].strip()
    return values, arrays


def check_r(values):
    bad = []
    for rel in CHECKED:
        kind = None
        with open(os.path.join(BASE, rel), encoding="utf-8") as h:
            for line in h:
                m = re.search(r"class (\w+)\s*\{", line)
                if m and m.group(1) != "R":
                    kind = m.group(1)
                m = re.search(r"public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
                if m and kind not in SKIPPED_TYPES:
                    want = int(m.group(2), 0)
                    got = values.get((kind, m.group(1)))
                    if got is None or int(got, 0) != want:
                        bad.append("%s: %s.%s is 0x%08x in R.java, linked %s" % (rel, kind, m.group(1), want, got))
    if bad:
        sys.exit("resources: R check failed:\n  " + "\n  ".join(bad))


def write_r(aar_dirs, values, arrays):
    out = os.path.join(TARGET, "generated-sources/r")
    shutil.rmtree(out, ignore_errors=True)
    done = set()
    for d in aar_dirs:
        rtxt, manifest = os.path.join(d, "R.txt"), os.path.join(d, "AndroidManifest.xml")
        if not os.path.exists(rtxt) or not os.path.getsize(rtxt) or not os.path.exists(manifest):
            continue
        with open(manifest, encoding="utf-8") as h:
            package = re.search(r'package="([^"]+)"', h.read()).group(1)
        if package in done:
            continue
        done.add(package)
        lib_values, lib_arrays = read_rtxt(rtxt)
        kinds = {}
        for (kind, name) in lib_values:
            if (kind, name) in values:
                kinds.setdefault(kind, []).append("        public static final int %s = %s;" % (name, values[(kind, name)]))
        for name in lib_arrays:
            if name in arrays:
                kinds.setdefault("styleable", []).append(
                    "        public static final int[] %s = %s;" % (name, arrays[name]))
        path = os.path.join(out, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as h:
            h.write("package %s;\n\npublic final class R {\n" % package)
            for kind in sorted(kinds):
                h.write("    public static final class %s {\n%s\n    }\n" % (kind, "\n".join(kinds[kind])))
            h.write("}\n")


def main():
    with open(os.path.join(TARGET, "aars.txt")) as h:
        aars = [a for a in h.read().strip().split(os.pathsep) if a.endswith(".aar")]
    aar_dirs = unpack(aars)
    res_dirs = []
    for d in aar_dirs:
        if os.path.isdir(os.path.join(d, "res")):
            dest = os.path.join(TARGET, "aar-res", os.path.basename(d))
            if not os.path.isdir(dest):
                rewrite_res(os.path.join(d, "res"), dest)
            res_dirs.append(dest)
    symbols = os.path.join(TARGET, "aapt")
    os.makedirs(os.path.join(symbols, "java"), exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-M", MANIFEST]
    for d in [RES] + res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", extra_apk(), "-I", FRAMEWORK, "-F", os.path.join(TARGET, "resources.ap_"),
            "-J", os.path.join(symbols, "java"), "--output-text-symbols", symbols]
    run(*cmd)
    values, arrays = read_rtxt(os.path.join(symbols, "R.txt"))
    check_r(values)
    write_r(aar_dirs, values, arrays)


main()
