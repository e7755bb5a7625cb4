#!/usr/bin/env bash
# Makes the resources with Debian's aapt, run by Maven during generate-sources: unpacks each AAR
# that Maven copied to target/aars, puts its classes in target/classes, compiles the app's res with
# every AAR's res into target/resources.apk (which Robolectric reads) and compiles the R classes.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/r && mkdir -p $t/aar $t/r $t/classes
res=(-S src/main/res)
packages=()
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$dir/res" ]; then
    # this aapt knows no <id> element and no android:lStar; android_lStar keeps R's field name
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id /<item type="id" /g' \
      -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
# this aapt knows no foregroundServiceType health (API 34); the manifest itself keeps it
sed 's/ android:foregroundServiceType="health"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d $t/classes $(find $t/r -name R.java)
