# Writes a library's R.java holding only the symbols its AAR's R.txt lists, with the ids aapt
# gave the app (the app's R.txt from aapt --output-text-symbols).
# usage: awk -v pkg=<library package> -f library-r.awk <app R.txt> <library R.txt> > R.java
FNR == NR {
  key = $2 " " $3
  if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); arr[key] = v } else val[key] = $4
  next
}
{
  t = $2; n = $3; key = t " " n
  if (key in seen) next
  seen[key] = 1
  if ($1 == "int[]") { if (!(key in arr)) { missing++; next }; line = "int[] " n " = " arr[key] }
  else { if (!(key in val)) { missing++; next }; line = "int " n " = " val[key] }
  if (!(t in body)) order[++nt] = t
  body[t] = body[t] "    public static final " line ";\n"
}
END {
  print "package " pkg ";"
  print "/* generated from the library's R.txt and the app's resource ids */"
  print "public final class R {"
  for (i = 1; i <= nt; i++) { printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]] }
  print "}"
  if (missing) print "library-r.awk: " pkg ": " missing " symbols not in the app's R.txt" > "/dev/stderr"
}
