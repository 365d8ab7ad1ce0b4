#!/usr/bin/env bash
# Build step for the AARs that Maven lists but puts on no class path: their classes go to
# target/classes (test-only ones to target/test-classes), their res/ beside the app's into aapt,
# which makes every R class and the resource apk that Robolectric loads.
set -eu
t=target
aars() { grep -o '/[^ ]*\.aar' "$1" | sort -u; }
main=$(aars $t/aars.txt)
test=$(comm -13 <(echo "$main") <(aars $t/test-aars.txt))
rm -rf $t/aar $t/gen && mkdir -p $t/aar $t/gen $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for a in $main $test; do
  d=$t/aar/$(basename "$a" .aar) out=$t/classes
  grep -qxF "$a" <<<"$test" && out=$t/test-classes
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$out"; done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    # Debian's aapt knows neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.fenvivo.residencial
EOF
