package in.renroza.base.helpers;

import android.content.Context;

import in.renroza.base.orm.OEDBHelper;
import in.renroza.base.support.Module;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's modules and base models. The latest instance created is the one the database reads
 * when it builds its tables.
 */
public abstract class ModulesConfigHelper {
	public static ModulesConfigHelper Configinstance = null;
	protected Context mContext;
	protected ArrayList<Module> modules = null;
	protected List<OEDBHelper> baseModels = null;

	public ModulesConfigHelper(Context context) {
		mContext = context;
		Configinstance = this;
	}

	public abstract ArrayList<Module> getModules();

	public abstract List<OEDBHelper> getBaseModels() throws Exception;
}
