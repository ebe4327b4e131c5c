package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Product categories screen started by Intent (optional extra "categories": the chosen levels),
 * shown in a panes host.
 */
public class ProductCategories extends FMPanesActivity {

	/**
	 * The distinct non-empty names one level below the given levels (level1 with none, up to
	 * level3), ordered by name; no rows when there is no deeper level.
	 */
	public static Cursor getCategoriesCursor(Context ctx, ArrayList<String> levels) {
		int depth = levels == null ? 0 : Math.min(levels.size(), 3);
		if (depth == 3) {
			return FMDatabase.getDatabase(ctx).rawQuery("SELECT NULL WHERE 0", null);
		}
		String column = "level" + (depth + 1);
		StringBuilder sql = new StringBuilder("SELECT DISTINCT ");
		sql.append(column).append(" FROM productCategories WHERE ").append(column).append(" IS NOT NULL AND ").append(column).append(" <> ''");
		String[] args = new String[depth];
		for (int i = 0; i < depth; i++) {
			sql.append(" AND level").append(i + 1).append(" = ?");
			args[i] = levels.get(i);
		}
		sql.append(" ORDER BY upper(").append(column).append(")");
		return FMDatabase.getDatabase(ctx).rawQuery(sql.toString(), args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			ProductCategoryFragment f = new ProductCategoryFragment();
			f.setArguments(getIntent().getExtras());
			addFirstPanesFragment(f);
		}
	}
}
