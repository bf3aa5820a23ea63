#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
#  - unpacks the AndroidX AARs that pom.xml copied to target/aar (classes onto the class path, res for aapt),
#  - renames Glide 3's support-library references to AndroidX,
#  - runs Debian's aapt to make R for the app and every AAR package and the resource table Robolectric reads.
set -euo pipefail
framework_res=$1
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res_dirs=()
packages=()
for aar in "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    main=false
    [ -f "$t/aar/main/$name.aar" ] && main=true
    dir="$t/aar/x/$name"
    unzip -q -o "$aar" -d "$dir"
    # Main AARs go to the app's classes, the ones only tests use (androidx.test) to the test classes.
    out="$t/classes"
    $main || out="$t/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
    done
    if $main && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 wants <item type="id"> where newer AARs write <id>
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# Glide 3.7.0 names android.support.v4.app; the app's fragments are AndroidX.
echo 'rule android.support.v4.app.** androidx.fragment.app.@1' > "$t/tools/glide.rules"
java -cp "$t/tools/*" org.pantsbuild.jarjar.Main process "$t/tools/glide.rules" "$t/tools/glide-3.7.0.jar" "$t/tools/glide-androidx.jar"
unzip -q -o "$t/tools/glide-androidx.jar" -d "$t/classes" -x 'META-INF/*'

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -A src/main/assets \
    -I "$framework_res" -J "$t/generated-sources/r" --extra-packages "$extra" \
    -F "$t/resources.ap_"

# Robolectric's binary resource mode reads this from the test class path.
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=musicpic.motionphoto.cinemagraph.livephoto
PROPS
