"""Rewrites the unpacked AARs' resources (aapt2 XML) into the form aapt 1 accepts.

<id> tags become <item type="id">, <macro>s are inlined, format="" is dropped on android:
attributes, forward @id/ references become @+id/, fraction dimens become dimen items,
android:lStar (an API 31 attribute) becomes a local attribute, and the v30+ folders go."""
import os, re, shutil, sys

root = sys.argv[1]
res_dirs = [os.path.join(root, d, "res") for d in os.listdir(root) if os.path.isdir(os.path.join(root, d, "res"))]
for res in res_dirs:
    for d in os.listdir(res):
        if re.search(r"-v3\d(\b|-|$)", d):
            shutil.rmtree(os.path.join(res, d))
files = [os.path.join(dp, f) for res in res_dirs for dp, _, fs in os.walk(res) for f in fs if f.endswith(".xml")]
macros = {}
for path in files:
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()):
        macros[name] = value.strip()
for path in files:
    text = original = open(path, encoding="utf-8").read()
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'(<attr[^>]*name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'(<attr)\s+format="[^"]*"(\s+name="android:[^"]+")', r'\1\2', text)
    text = text.replace('="@id/', '="@+id/')
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
    if text != original:
        open(path, "w", encoding="utf-8").write(text)
