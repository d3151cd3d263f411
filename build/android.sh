#!/bin/bash
# Android steps Maven has no plugin for here (run by exec-maven-plugin in generate-sources):
# unpack the AARs' classes into target/classes, compile and link the resources with Debian's aapt2
# into target/app.apk with the app's R class, write each library's R class, compile the AIDL files.
set -e
cd "$(dirname "$0")/.."
T=target
AAPT2=/usr/lib/android-sdk/build-tools/debian/aapt2
STAMP=$T/android.stamp
mkdir -p $T/tmp $T/classes
if [ -f $STAMP ] && [ -z "$(find pom.xml build src/main/AndroidManifest.xml src/main/res src/main/assets src/main/aidl -newer $STAMP 2>/dev/null)" ]; then
  exit 0
fi
rm -rf $T/aar $T/flat $T/generated-sources/r $T/generated-sources/aidl
mkdir -p $T/aar $T/flat $T/generated-sources/r $T/generated-sources/aidl

LIBS=""
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  if [ -d "$dir/res" ]; then
    $AAPT2 compile --dir "$dir/res" -o $T/flat/$name.zip
    LIBS="$LIBS -R $T/flat/$name.zip"
  fi
done

$AAPT2 compile --dir src/main/res -o $T/flat/app.zip
$AAPT2 link -I $T/android-link.jar --manifest src/main/AndroidManifest.xml -A src/main/assets \
  --auto-add-overlay $LIBS -R $T/flat/app.zip --java $T/generated-sources/r \
  --output-text-symbols $T/R.txt -o $T/app.apk 2>&1 | grep -v "Unknown chunk type" || true
[ -f $T/app.apk ] || exit 1

# Each library's R: its own symbols (its R.txt) with the ids of the linked app.
python3 - "$T" <<'EOF'
import glob, os, re, sys
t = sys.argv[1]
ids = {}
for line in open(os.path.join(t, "R.txt")):
    kind, typ, name, value = line.rstrip("\n").split(" ", 3)
    ids[(typ, name)] = (kind, value)
for rtxt in glob.glob(os.path.join(t, "aar", "*", "R.txt")):
    manifest = open(os.path.join(os.path.dirname(rtxt), "AndroidManifest.xml")).read()
    pkg = re.search(r'package="([^"]+)"', manifest).group(1)
    types = {}
    for line in open(rtxt):
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in ids:
            types.setdefault(parts[1], set()).add(parts[2])
    if not types:
        continue
    out = ["package %s;" % pkg, "public final class R {"]
    for typ in sorted(types):
        out.append("  public static final class %s {" % typ)
        for name in sorted(types[typ]):
            kind, value = ids[(typ, name)]
            out.append("    public static %s %s = %s;" % (kind, name, value))
        out.append("  }")
    out.append("}")
    path = os.path.join(t, "generated-sources", "r", *pkg.split("."))
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, "R.java"), "w") as f:
        f.write("\n".join(out) + "\n")
EOF

for f in $(find src/main/aidl -name '*.aidl' 2>/dev/null); do
  grep -q "^parcelable " "$f" || aidl --lang=java -Isrc/main/aidl -o $T/generated-sources/aidl "$f"
done
touch $STAMP
