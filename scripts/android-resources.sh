#!/usr/bin/env bash
# Installs Capacitor from npm when it is missing, unpacks the AARs that Maven copied to target/aar,
# puts their classes in target/classes, and links the app's, Capacitor's and every AAR's resources
# with Debian's aapt: R classes for each package into target/generated-sources/r, and
# target/resources.apk (with the assets) for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci
rm -rf $out/aar-unpacked $out/generated-sources/r
mkdir -p $out/classes $out/generated-sources/r $out/aar-unpacked $out/lstar/res/values
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $out/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar-unpacked/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../../aar/$name.aar")
  if [ -f "$dir/classes.jar" ]; then (cd $out/classes && jar xf "../aar-unpacked/$name/classes.jar"); fi
  if [ -d "$dir/res" ]; then
    # aapt 1 knows no short <id name=…> tag.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name=#<item type="id" name=#g; s#</id>#</item>#g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
rm -rf $out/classes/META-INF

# Prints what aapt says but its warnings about the lStar entry below.
link() { aapt package -f "$@" 2> >(grep -v "entry count\|entryCount" >&2); }

# androidx.core uses android:lStar (API 31), which Debian's framework (API 29) lacks: a tiny
# package named "android" declares it with its public id.
echo '<manifest package="android"/>' > $out/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $out/lstar/res/values/attrs.xml
link -x -M $out/lstar/AndroidManifest.xml -S $out/lstar/res -F $out/lstar.apk \
  -I /usr/share/android-framework-res/framework-res.apk

link -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I $out/lstar.apk \
  -J $out/generated-sources/r --extra-packages "$packages" \
  -A src/main/assets -A $cap/assets -F $out/resources.apk
