#!/usr/bin/env bash
# Stand-in for an installed streaming SDK (the folder that streambase.home names), laid out from
# the text files in stubs/sdk/ so that epdev, MavenManageCommand and SDKManager have something to
# work on. The real installation is the vendor's product and is not part of this project.
#
# Usage: stubs/make-sdk.sh DIR
#   DIR/sdk/maven/product-artifact/  a product artifact zip (a small Maven repository with a pom
#                                    artifact and the eventflow-fragment-archetype) and an
#                                    offline-projects zip holding one small Maven project
#   DIR/sdk/mvn                      this machine's Maven; its conf/settings.xml keeps the local
#                                    repository in DIR/m2-repository
#   DIR/jdk                          the JDK running this script's java
#   DIR/settings.xml                 user settings for epdev -s, local repository DIR/m2-repository
# It also lays out the file repository that MavenManageCommand reads, at the fixed path its code
# names (/opt/tibco/sb-cep/10.3/sdk/maven/repo).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
dir=$(cd "$1" && pwd)
version=$(sed -n 's/^sbrt.version=//p' \
	"$here/../003_com/src/main/resources/com/tibco/ep/sb/product/util/maven-projects.properties")
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

# artifact REPO GROUP-PATH ARTIFACT VERSION FILE-NAME SOURCE: copies SOURCE into REPO with its
# .sha1 and .md5, the versions in a pom filled in
artifact() {
	local to="$1/$2/$3/$4"
	mkdir -p "$to"
	sed -e "s/@VERSION@/$version/g" "$6" >"$to/$5"
	sha1sum "$to/$5" | cut -d' ' -f1 >"$to/$5.sha1"
	md5sum "$to/$5" | cut -d' ' -f1 >"$to/$5.md5"
}

# jar SOURCE-DIR JAR
jar_of() {
	(cd "$1" && jar cfM "$2" .)
}

# The product artifact zip: a small Maven repository.
repo="$work/repository"
artifact "$repo" com/tibco/ep/sb parent "$version" "parent-$version.pom" "$here/sdk/parent.pom"
artifact "$repo" com/tibco/ep eventflow-fragment-archetype "$version" \
	"eventflow-fragment-archetype-$version.pom" "$here/sdk/archetype.pom"
jar_of "$here/sdk/archetype" "$work/archetype.jar"
artifact "$repo" com/tibco/ep eventflow-fragment-archetype "$version" \
	"eventflow-fragment-archetype-$version.jar" "$work/archetype.jar"
products="$dir/sdk/maven/product-artifact"
mkdir -p "$products"
rm -f "$products"/*.zip
(cd "$repo" && jar cfM "$products/str-$version-repository.zip" .)
(cd "$here/sdk/offline-projects" && jar cfM "$products/str-$version-offline-projects.zip" .)

# This machine's Maven and JDK, with settings that keep the local repository in DIR.
maven=$(dirname "$(dirname "$(readlink -f "$(command -v mvn)")")")
rm -rf "$dir/sdk/mvn" "$dir/jdk"
mkdir -p "$dir/sdk/mvn"
for part in bin boot lib; do
	ln -s "$maven/$part" "$dir/sdk/mvn/$part"
done
cp -rL "$maven/conf" "$dir/sdk/mvn/conf"
settings="<settings><localRepository>$dir/m2-repository</localRepository></settings>"
echo "$settings" >"$dir/sdk/mvn/conf/settings.xml"
echo "$settings" >"$dir/settings.xml"
ln -s "$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")" "$dir/jdk"

# MavenManageCommand's file repository.
fixed=/opt/tibco/sb-cep/10.3/sdk/maven/repo
jar_of "$here/sdk/jar" "$work/content.jar"
artifact "$fixed" com/tibco/ep/sb eclipse-runtime 10.3.0-SNAPSHOT \
	eclipse-runtime-10.3.0-SNAPSHOT.pom "$here/sdk/eclipse-runtime.pom"
artifact "$fixed" com/tibco/ep/sb eclipse-runtime 10.3.0-SNAPSHOT \
	eclipse-runtime-10.3.0-SNAPSHOT-repackaged.jar "$work/content.jar"
artifact "$fixed" com/tibco/ep/sb eclipse-runtime-support 10.3.0 \
	eclipse-runtime-support-10.3.0.pom "$here/sdk/eclipse-runtime-support.pom"
artifact "$fixed" com/tibco/ep/sb eclipse-runtime-support 10.3.0 \
	eclipse-runtime-support-10.3.0.jar "$work/content.jar"
echo "Stand-in SDK installation in $dir"
