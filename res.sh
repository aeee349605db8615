#!/bin/bash
# Run by Maven before compiling: fetches what aars.txt lists, unpacks its classes, and links its
# and the app's resources with Debian's aapt2 into R and the apk that Robolectric loads.
set -e
mkdir -p target && cd target
mkdir -p aar res classes/com/android/tools
while IFS=: read -r group artifact version type; do
  [ -f "aar/$artifact-$version.$type" ] || mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact="$group:$artifact:$version:$type" -DoutputDirectory=aar < /dev/null
done < ../aars.txt
links=() packages=()
for jar in aar/*.jar; do unzip -qo "$jar" -d classes; done
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d "aar/$name" ] || unzip -qo "$aar" -d "aar/$name"
  if [ -f "aar/$name/classes.jar" ]; then unzip -qo "aar/$name/classes.jar" -d classes; fi
  [ -d "aar/$name/res" ] || continue
  [ -f "res/$name.zip" ] || aapt2 compile --dir "aar/$name/res" -o "res/$name.zip"
  links+=(-R "res/$name.zip")
  packages+=("$(grep -o 'package="[^"]*"' "aar/$name/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt2 compile --dir ../src/main/res -o res/app.zip
rm -rf r && aapt2 link -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --manifest ../src/main/AndroidManifest.xml "${links[@]}" -R res/app.zip \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --java r -o res.apk
javac -nowarn -d classes $(find r -name '*.java')
cat > classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/res.apk
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_custom_package=com.lanmetra.thechurchapp.s_K3Z84X
PROPS
