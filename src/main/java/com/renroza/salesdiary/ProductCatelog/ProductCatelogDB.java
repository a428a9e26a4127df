/*
 * Maps the server model "product.catelogs" onto the local table "product_catelog", which holds
 * catalog files attached to products. Each row carries a name, a type limited to video, img or
 * pdf, stored-file details, blobs for the small image and the content, links to a product and a
 * template, and an active flag. CatalogPopup and ProductCateLogList read and filter these columns,
 * mainly "product_id", "type" and "datas".
 */
package com.renroza.salesdiary.ProductCatelog;

import android.content.Context;

import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class ProductCatelogDB extends OEDatabase {
	Context mContext;

	public ProductCatelogDB(Context context) throws Exception {
		super(context);
		// Kept because getModelColumns builds ProductsDB and ProductTemplateDB with it for the two
		// many-to-one columns.
		mContext = context;
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		List<OEColumn> oeColumn = new ArrayList<OEColumn>();

		oeColumn.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
		List<SpinnerObject> spinnerObj = new ArrayList<SpinnerObject>();
		// These keys match the "type" strings that ProductCateLogList compares against to pick
		// icons and viewers.
		spinnerObj.add(new SpinnerObject("video", "Video"));
		spinnerObj.add(new SpinnerObject("img", "Image"));
		spinnerObj.add(new SpinnerObject("pdf", "Pdf"));
		oeColumn.add(new OEColumn("type", "Type", BaseFields
				.Selection(spinnerObj)));
		oeColumn.add(new OEColumn("store_fname", "Stored file name", BaseFields
				.varchar(120)));
		oeColumn.add(new OEColumn("image_small", "Image Small", BaseFields
				.blob(), 1));
		oeColumn.add(new OEColumn("file_size", "File Size", BaseFields
				.integer()));
		// Holds the file content as base64 text, which ProductCateLogList decodes into files.
		oeColumn.add(new OEColumn("datas", "Catelog Content", BaseFields.blob(),
				1));

		// The column CatalogPopup filters on, both in the server pull and in its local select.
		oeColumn.add(new OEColumn("product_id", "Product ID", BaseFields
				.manyToOne(new ProductsDB(mContext)), 1024));
		oeColumn.add(new OEColumn("template_id", "Template ID", BaseFields
				.manyToOne(new ProductTemplateDB(mContext)),
				1024));
		oeColumn.add(new OEColumn("active", "Active", BaseFields.bool(true)));
		oeColumn.add(new OEColumn("datas_fname", "Local File Path", BaseFields
				.file(), 1));
		return oeColumn;

	}

	@Override
	public String getModelName() {
		return "product.catelogs";
	}

	@Override
	public String getTableName() {
		return "product_catelog";
	}

}
