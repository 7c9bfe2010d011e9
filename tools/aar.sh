#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (cwd = project basedir). Input: target/aars.txt (':'-separated .aar paths).
# Unzips each AAR, merges its classes into target/classes, then runs aapt once over the app's and all AARs' res/
# to produce R.java for the app package and every AAR package, plus the binary resource APK for Robolectric.
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { apt-get install -y -q aapt android-framework-res || { apt-get update -q && apt-get install -y -q aapt android-framework-res; }; }
mkdir -p $T/classes $T/generated-sources/r $T/aar $T/fwx/res/values
res=(); pkgs=()
for f in $(tr ':' ' ' < $T/aars.txt); do
  d=$T/aar/$(basename "$f" .aar)
  if [ ! -d $d ]; then  # aapt (v1) does not know aapt2's <id name=".."/> shorthand
    unzip -qo "$f" -d $d
    [ -d $d/res ] && find $d/res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)" ?/>#<item name="\1" type="id"/>#g' {} +
  fi
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=("$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)")
done
# Debian's framework-res.apk is API 29; androidx.core needs android:attr/lStar (API 31, id 0x01010647):
# supply it from a tiny extra "android" package (aapt -x = framework package id 0x01).
echo '<manifest package="android"/>' > $T/fwx/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/fwx/res/values/attrs.xml
aapt package -f -x -M $T/fwx/AndroidManifest.xml -S $T/fwx/res -F $T/fwx.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -I $FW -I $T/fwx.apk \
  -A src/main/assets -J $T/generated-sources/r -F $T/resources.ap_ 2> >(grep -v 'ResourceType W' >&2)
