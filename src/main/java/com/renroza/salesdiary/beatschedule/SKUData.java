package com.renroza.salesdiary.beatschedule;

/**
 * One line of the SKU report: product, quantity in its unit and average unit price.
 */
public class SKUData {
	int id;
	String sku;
	String code;
	int qty;
	String uom;
	double price;
	float factor;

	public SKUData(int id, String sku, String code, int qty, String uom, double price, float factor) {
		this.id = id;
		this.sku = sku;
		this.code = code;
		this.qty = qty;
		this.uom = uom;
		this.price = price;
		this.factor = factor;
	}

	public String getSku() {
		return sku;
	}

	public int getQty() {
		return qty;
	}

	public String getUom() {
		return uom;
	}

	public double getPrice() {
		return price;
	}
}
