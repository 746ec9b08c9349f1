#!/usr/bin/env bash
# The history of a small Java project, committed into an empty repository: history.sh <repository URL> <work folder>.
# 35 revisions under trunk/. Calc, Stats and src/old/Old hold one cloned method; revision 29 adds the clone Report,
# edits the clone in Calc, deletes the folder src/old (its clone goes) and src/util/Unused.java. From revision 30 on,
# fix or bug messages that touch Java files: 30, 33, 35; 31 says fix and touches no Java file; 32 says neither; 34 has
# no message at all.
set -e
url=$1
wc=$2

# a method of about seventy AST nodes: method <name> <array> <result> <factor> [extra statement]
method() {
	cat <<JAVA
	public int $1(int[] $2, int limit) {
		int $3 = 0;
		for (int i = 0; i < $2.length; i++) {
			if ($2[i] % 2 == 0 && $2[i] < limit) {
				$3 += $2[i] * $4 + 1;
			} else if ($2[i] > limit) {
				System.out.println("skip " + $2[i]);
			}
		}
		$5
		return $3;
	}
JAVA
}

# a class with a field of its own and the given body: clazz <package> <name> <body>
clazz() {
	printf 'package %s;\n\npublic class %s {\n\tprivate final java.util.Map<String, java.util.List<Integer>> index%s = new java.util.HashMap<String, java.util.List<Integer>>(16, 0.75f);\n\n%s\n}\n' "$1" "$2" "$2" "$3"
}

commit() {
	svn add -q --force . > /dev/null
	svn commit -q -m "$1"
}

rm -rf "$wc"
svn checkout -q "$url" "$wc"
cd "$wc"
mkdir -p trunk/src/app trunk/src/util trunk/src/old
clazz app Calc "$(method total values sum 3)" > trunk/src/app/Calc.java
clazz app Stats "$(method count items acc 3)" > trunk/src/app/Stats.java
clazz old Old "$(method legacy data res 3)" > trunk/src/old/Old.java
clazz old Legacy '	public String name() { return "legacy"; }' > trunk/src/old/Legacy.java
clazz util Unused '	public int zero() { return 0; }' > trunk/src/util/Unused.java
echo "A small project." > trunk/README.txt
constants=""
clazz util Text "$constants" > trunk/src/util/Text.java
commit "initial import"
cd trunk
for n in $(seq 2 28); do
	constants="$constants	public static final int V$n = $n;
"
	clazz util Text "$constants" > src/util/Text.java
	commit "step $n"
done

svn rm -q src/old src/util/Unused.java
clazz app Report "$(method report rows out 3)" > src/app/Report.java
clazz app Calc "$(method total values sum 3 'System.out.println(sum);')" > src/app/Calc.java
echo "Calc prints its total." >> README.txt
commit "restructure: Report added, old code removed"

clazz app Calc "$(method total values sum 5 'System.out.println(sum);')" > src/app/Calc.java
commit "fix bug in Calc total"
echo "Fixed typo." >> README.txt
commit "fix typo in readme"
clazz app Stats "$(method count items acc 3)
	public int one() { return 1; }" > src/app/Stats.java
commit "add feature to Stats"
clazz app Stats "$(method count items acc 3)
	public int one() { return 2 - 1; }" > src/app/Stats.java
commit "Bug 12: wrong one in Stats"
echo "Docs." >> README.txt
commit "update docs"
svnadmin delrevprop "${url#file://}" -r 34 svn:log
clazz app Report "$(method report rows out 3 'if (out < 0) return 0;')" > src/app/Report.java
commit "fix null check in Report"
