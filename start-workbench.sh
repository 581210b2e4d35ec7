#!/bin/bash
# Builds the plug-in and starts an Eclipse IDE workbench with it installed, on $DISPLAY.
set -e
root=$(cd "$(dirname "$0")" && pwd)
e=$root/target/eclipse
cd "$root"
mvn -B -q package -DskipTests
rm -rf "$e" && mkdir -p "$e/configuration"
mvn -B -q dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$e/plugins"
mvn -B -q dependency:copy -Dartifact=org.apache.xmlgraphics:batik-css:1.17 -DoutputDirectory="$e/plugins"
cp target/com.st.stm32cube.ide.mpu.flashmemory.programmer-*-SNAPSHOT.jar "$e/plugins"
cd "$e/plugins"
for jar in *.jar; do
    # A plain jar becomes a bundle that exports all its packages
    unzip -p "$jar" META-INF/MANIFEST.MF | grep -q Bundle-SymbolicName && continue
    name=${jar%-*} version=${jar##*-} && version=${version%.jar}
    [ "$name" = batik-css ] && name=org.apache.batik.css
    packages=$(unzip -Z1 "$jar" | sed -n 's|/[^/]*\.class$||p' | sort -u | tr / . | sed "s/\$/;version=$version/" | paste -sd,)
    printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nDynamicImport-Package: *\n' "$name" "$version" > ../wrap.mf
    echo "Export-Package: $packages" | fold -w 70 | sed '2,$s/^/ /' >> ../wrap.mf
    jar ufm "$jar" ../wrap.mf
done
for jar in *.jar; do
    case $jar in
        org.eclipse.osgi-[0-9]*) framework=$jar; continue ;;
        org.eclipse.equinox.launcher-*) launcher=$jar; continue ;;
        org.apache.felix.scr-* | org.eclipse.equinox.common-* | org.eclipse.equinox.event-*) start=@2:start ;;
        org.eclipse.core.runtime-*) start=@4:start ;;
        *) start= ;;
    esac
    bundles=${bundles:+$bundles,}reference:file:$PWD/$jar$start
done
printf 'osgi.framework=file:%s\nosgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n' \
    "$PWD/$framework" "$bundles" > ../configuration/config.ini
exec java -Dprogrammer.location="$root/stubs" -jar "$launcher" -configuration "$e/configuration" -data "$e/workspace" -consolelog "$@"
