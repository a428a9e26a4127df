package com.renroza.salesdiary.orders;

/**
 * One line of the category or distributor summary of the SKU report: name, total quantity, total
 * price and the average unit price (total price / total quantity).
 */
public class summaryData {
	String name;
	int qty;
	double price;
	double unitprice;

	public summaryData(String name, int qty, double price, double unitprice) {
		this.name = name;
		this.qty = qty;
		this.price = price;
		this.unitprice = unitprice;
	}

	public String getName() {
		return name;
	}

	public int getQty() {
		return qty;
	}

	public double getPrice() {
		return price;
	}

	public double getUnitprice() {
		return unitprice;
	}
}
