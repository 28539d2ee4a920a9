#!/usr/bin/env bash
# What an Android build does before javac, for Maven's generate-sources phase:
# unpacks the AARs that dependency:copy put in target/aar (their classes into
# target/classes, Robolectric's test-monitor into target/test-classes), links
# the resources with Debian's aapt into target/resources.ap_ with the R classes
# of Capacitor and of each AAR, merges the assets, and tells Robolectric where
# all of it is. The committed R.java stays the app's R: the build fails when
# one of its ids differs from aapt's.
# Usage: build/resources.sh <local Maven repository>
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
all=$1/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
rm -rf $t/aars $t/generated-sources/r $t/assets $t/android-extra
mkdir -p $t/aars $t/generated-sources/r $t/assets $t/classes $t/test-classes/com/android/tools $t/android-extra/res/values

res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/classes
  [[ $d == */test-monitor ]] && out=$t/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
  [[ $d == */test-monitor ]] && continue
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ -d "$d/res" ]; then
    # aapt v1 does not read the <id name="x"/> shorthand.
    sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d"/res/values*/*.xml
    res+=(-S "$d/res")
  fi
done

# framework-res.apk is API 29's: a second one, for package android, gives
# the newer attributes that the AARs use their real ids from android.R.attr.
{
  echo '<resources>'
  javap -constants -cp "$all" 'android.R$attr' |
    sed -n 's/.* int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' |
    while read -r name id; do
      if ((id > 0x01010606)); then
        printf '<attr name="%s"/><public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$name" "$id"
      fi
    done
  echo '</resources>'
} > $t/android-extra/res/values/attrs.xml
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/android-extra/AndroidManifest.xml
aapt package -f -x -M $t/android-extra/AndroidManifest.xml -S $t/android-extra/res -F $t/android-extra.apk

cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I $framework -I $t/android-extra.apk --extra-packages "$packages" \
  -J $t/generated-sources/r --output-text-symbols $t -F $t/resources.ap_ \
  2> >(grep -v 'is beyond type entryCount' >&2)

committed=$(awk '/ class /{type=$(NF-1)} /static int/{sub(";", "", $NF); print type, $(NF-2), $NF}' \
  src/main/java/com/melteria/terminal/R.java | sort)
linked=$(grep '^int ' $t/R.txt | while read -r _ type name id; do echo "$type $name $((id))"; done | sort)
differ=$(comm -23 <(echo "$committed") <(echo "$linked"))
if [ -n "$differ" ]; then
  echo "R.java ids that the resources don't have: $differ" >&2
  exit 1
fi
rm $t/generated-sources/r/com/melteria/terminal/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.melteria.terminal
EOF
