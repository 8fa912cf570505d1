#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that pom.xml copies to target/aar/{compile,test}:
# their jars go into target/classes or target/test-classes. Then Debian's aapt packages the manifest
# with the compile AARs' resources into target/app.apk and writes their R classes, and Robolectric is
# told where the manifest and the apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
args=() packages=()
for scope in compile test; do
  out=$t/classes
  if [ $scope = test ]; then out=$t/test-classes; fi
  mkdir -p "$out"
  for aar in $t/aar/$scope/*.aar; do
    d=$t/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ $scope = compile ] && [ -d "$d/res" ]; then
      # aapt 1 knows neither AAPT2's <id name="x"/> nor android:lStar (framework-res.apk is API 29)
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's#<attr name="android:lStar"/>##g' -e 's#<attr format="float" name="android:lStar"/>##g' {} +
      args+=(-S "$d/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
rm -rf $t/r && mkdir -p $t/r
aapt package -f -m -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${args[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/r -F $t/app.apk
# the committed R.java stays the app's only R
rm -f $t/r/com/example/sovamyapp/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=com.example.sovamyapp
PROPS
