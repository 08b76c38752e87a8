#!/usr/bin/env bash
# Called by Maven (generate-sources). Args: <basedir> <build dir>
# 1. unpacks every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}
# 2. merges their classes.jar (and libs/*.jar) into target/classes (main) or target/test-classes (test)
# 3. runs aapt once over the app's res and every AAR's res: R.java for the app package and for
#    each AAR package with resources, plus target/resources.ap_ for Robolectric.
set -euo pipefail
base=$1; build=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aars=$build/aar; rdir=$build/generated-sources/r
rm -rf "$aars" "$build/aar-test" "$rdir"
mkdir -p "$aars" "$rdir" "$build/classes" "$build/test-classes"

unpack() { # <dir of .aar files> <unpack dir> <classes dest>
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$2/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$3"; fi
    done
  done
}
unpack "$build/aar-files/main" "$aars" "$build/classes"
unpack "$build/aar-files/test" "$build/aar-test" "$build/test-classes"

# Debian's aapt is aapt1: a layout may not name an id with @id/ before the @+id/ that declares it
# (aapt2 allows it). Compile a copy of the app's res in which every "@id/ is "@+id/.
rm -rf "$build/res-app"; cp -r "$base/src/main/res" "$build/res-app"
find "$build/res-app" -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +

S=(); P=()
for d in "$aars"/*/; do
  if [ -z "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then continue; fi
  S+=(-S "${d%/}/res")
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${P[*]}")
A=(); if [ -d "$base/src/main/assets" ]; then A=(-A "$base/src/main/assets"); fi

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$build/res-app" "${S[@]}" "${A[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$rdir" -F "$build/resources.ap_"
