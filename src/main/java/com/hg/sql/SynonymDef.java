package com.hg.sql;

/**
 * Another name for an object; the target is "schema.name", or "name" in the synonym's own schema.
 */
public class SynonymDef {
	public String synonymName;
	public String schemaName;
	public String targetSchema;
	public String targetName;

	/**
	 * target must not be null.
	 */
	public SynonymDef(String synonymName, String schemaName, String target) {
		this.synonymName = synonymName;
		this.schemaName = schemaName;
		// Only a dot after the first character splits, at the first dot: "a.b.c" gives schema "a"
		// and name "b.c", while ".t" keeps ".t" as the name.
		if (target.indexOf(".") > 0) {
			targetSchema = target.substring(0, target.indexOf("."));
			targetName = target.substring(target.indexOf(".") + 1);
		} else {
			targetSchema = schemaName;
			targetName = target;
		}
	}

	public String getTarget() {
		// An empty schema gives the bare name.
		return targetSchema.length() > 0 ? targetSchema + "." + targetName : targetName;
	}
}
