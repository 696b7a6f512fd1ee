#!/usr/bin/env python3
"""Maven's generate-sources step (see pom.xml): what Gradle's Android plugin would do, with Debian's aapt 1.

Unpacks the AARs that maven-dependency-plugin copied into target/aar (their classes go to target/classes),
makes their resources readable to aapt 1, compiles them with the app's into target/resources.ap_ (the app's
ids kept as the committed R.java gives them), writes one R class per library package and the
test_config.properties that tells Robolectric where the resources are.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
CAPACITOR = os.path.join(ROOT, "node_modules/@capacitor/android/capacitor/src/main")
APP_PACKAGE = "sh.munk.mobilehost"
APP_R = os.path.join(ROOT, "src/main/java/sh/munk/mobilehost/R.java")
# Libraries whose resources win over the ones they build on (aapt 1: the first -S wins).
FIRST = ["zxing-android-embedded", "material", "appcompat", "appcompat-resources", "core-splashscreen"]
LSTAR_STANDIN = "lStarStandin"


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def unpack_aars():
    libs = []
    for aar in sorted(glob.glob(os.path.join(T, "aar", "*.aar"))):
        name = re.sub(r"-[0-9][^-]*$", "", os.path.basename(aar)[:-4])
        out = os.path.join(T, "aar-x", name)
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(os.path.join(T, "classes"))
        package = re.search(r'package="([^"]+)"', read(os.path.join(out, "AndroidManifest.xml"))).group(1)
        rtxt = os.path.join(out, "R.txt")
        libs.append((name, package, os.path.join(out, "res"), rtxt if os.path.exists(rtxt) else None))
    rank = {n: i for i, n in enumerate(FIRST)}
    libs.sort(key=lambda lib: (rank.get(lib[0], len(FIRST)), lib[0] == "core", lib[0]))
    return libs


def fix_values(text, macros):
    text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
    text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r"</id>", "</item>", text)
    text = re.sub(r"<attr [^>]*name=\"android:[^>]*>", lambda m: re.sub(r"\s+format=\"[^\"]*\"", "", m.group(0)), text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text.replace('<attr name="android:lStar"', '<attr name="%s"' % LSTAR_STANDIN)


def fix_file(text, macros):
    text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r"\s+android:lStar=\"[^\"]*\"", "", text)
    return text.replace('"@id/', '"@+id/')


def copy_res(src, dest, macros):
    """Copies a res folder as aapt 1 can read it; folders for API 30 and up are left out."""
    shutil.rmtree(dest, ignore_errors=True)
    for folder in sorted(os.listdir(src)):
        level = re.search(r"-v(\d+)$", folder)
        if level and int(level.group(1)) >= 30:
            continue
        for f in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, f)
            if f.endswith(".xml"):
                text = read(path)
                text = fix_values(text, macros) if folder.startswith("values") else fix_file(text, macros)
                write(os.path.join(dest, folder, f), text)
            else:
                os.makedirs(os.path.join(dest, folder), exist_ok=True)
                shutil.copy(path, os.path.join(dest, folder, f))


def defined_names(res_dirs):
    """{(type, R name): name} for each resource the folders define (an R name has underscores for dots)."""
    names = {}
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, "*", "*")):
            folder = os.path.basename(os.path.dirname(path)).split("-")[0]
            if folder != "values":
                name = os.path.basename(path).split(".")[0]
                names[(folder, name)] = name
                continue
            for tag, kind, name in re.findall(r"<(\w+)(?:\s+type=\"(\w+)\")?[^>]*?\sname=\"([^\"]+)\"", read(path)):
                if tag in ("item", "enum", "flag", "declare-styleable") and not kind:
                    continue
                kind = kind or ("array" if tag.endswith("array") else tag)
                names[(kind, name.replace(".", "_"))] = name
    return names


def public_xml(defined):
    """Keeps the committed R.java's ids: a public entry for each of its resources that a folder defines."""
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    kind = None
    for line in read(APP_R).splitlines():
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"static int (\w+) = (\d+);", line)
        if not m or kind in (None, "R", "navigation"):
            continue
        name, value = m.group(1), "0x%08x" % int(m.group(2))
        if kind == "id":
            lines.append('    <item type="id" name="%s"/>' % name)
        elif (kind, name) not in defined:
            continue
        lines.append('    <public type="%s" name="%s" id="%s"/>' % (kind, defined.get((kind, name), name), value))
    lines.append("</resources>")
    return "\n".join(lines) + "\n"


def parse_rtxt(path):
    symbols = {}
    for line in read(path).splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def r_class(package, symbols, merged):
    by_type = {}
    for kind, name in symbols:
        lookup = name.replace("_android_lStar", "_" + LSTAR_STANDIN) if kind == "styleable" else name
        if (kind, lookup) in merged:
            java_type, value = merged[(kind, lookup)]
        else:  # only in the left-out -v30+ folders
            java_type = symbols[(kind, name)][0]
            value = "{ }" if java_type == "int[]" else "0"
        by_type.setdefault(kind, []).append("        public static final %s %s = %s;" % (java_type, name, value))
    out = ["package %s;" % package, "", "public final class R {"]
    for kind in sorted(by_type):
        out.append("    public static final class %s {" % kind)
        out.extend(sorted(by_type[kind]))
        out.append("    }")
    out.append("}")
    return "\n".join(out) + "\n"


def main():
    libs = unpack_aars()
    macros = {}
    for _, _, res, _ in libs:
        for path in glob.glob(os.path.join(res, "values*", "*.xml")):
            macros.update(re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", read(path)))

    # The app first, then Capacitor, then the libraries: aapt 1 lets the first -S win.
    res_dirs = []
    sources = [("app", os.path.join(ROOT, "src/main/res")), ("capacitor", os.path.join(CAPACITOR, "res"))]
    for name, res in sources + [(name, res) for name, _, res, _ in libs if os.path.isdir(res)]:
        copy_res(res, os.path.join(T, "res", name), macros)
        if os.path.isdir(os.path.join(T, "res", name)):
            res_dirs.append(os.path.join(T, "res", name))
    app_res = res_dirs[0]
    write(os.path.join(T, "res", "core", "values", "standin.xml"),
          '<resources><attr name="%s" format="float"/></resources>\n' % LSTAR_STANDIN)

    write(os.path.join(app_res, "values", "public.xml"), public_xml(defined_names(res_dirs)))

    assets = os.path.join(T, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(ROOT, "src/main/assets"), assets)
    shutil.copytree(os.path.join(CAPACITOR, "assets"), assets, dirs_exist_ok=True)

    r_dir = os.path.join(T, "aapt")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-A", assets, "-I", FRAMEWORK, "-J", r_dir, "--output-text-symbols", r_dir,
                "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(command, check=True)
    merged = parse_rtxt(os.path.join(r_dir, "R.txt"))

    packages = {"com.getcapacitor.android": dict(merged)}
    for _, package, _, rtxt in libs:
        if rtxt and package != APP_PACKAGE:
            packages.setdefault(package, {}).update(parse_rtxt(rtxt))
    generated = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(generated, ignore_errors=True)
    for package, symbols in packages.items():
        write(os.path.join(generated, *package.split("."), "R.java"), r_class(package, symbols, merged))

    write(os.path.join(T, "test-classes", "com", "android", "tools", "test_config.properties"), "\n".join([
        "android_resource_apk=" + os.path.join(T, "resources.ap_"),
        "android_merged_manifest=" + os.path.join(ROOT, "src/main/AndroidManifest.xml"),
        "android_merged_assets=" + assets,
        "android_custom_package=" + APP_PACKAGE,
    ]) + "\n")


if __name__ == "__main__":
    main()
