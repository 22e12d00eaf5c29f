/*
 * Transaction and item builders copy their values into final fields when build() is called.
 * required() throws IllegalArgumentException for a null or empty transaction id, SKU or name as
 * soon as the builder is constructed. addItem then appends items to the transaction's own list,
 * which is not final in content.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics SDK v2 e-commerce transaction and its items; amounts are in
 * micros. The transaction id, SKU and name are required.
 */
public class Transaction {

	final String transactionId;
	final String affiliation;
	final long totalCostInMicros;
	final long totalTaxInMicros;
	final long shippingCostInMicros;
	final String currencyCode;
	final List<Item> items = new ArrayList<Item>();

	private Transaction(Builder builder) {
		transactionId = builder.transactionId;
		affiliation = builder.affiliation;
		totalCostInMicros = builder.totalCostInMicros;
		totalTaxInMicros = builder.totalTaxInMicros;
		shippingCostInMicros = builder.shippingCostInMicros;
		currencyCode = builder.currencyCode;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	static String required(String name, String value) {
		if (value == null || value.length() == 0)
			throw new IllegalArgumentException(name + " must not be empty");
		return value;
	}

	public static class Builder {
		private final String transactionId;
		private final long totalCostInMicros;
		private String affiliation;
		private long totalTaxInMicros;
		private long shippingCostInMicros;
		private String currencyCode;

		public Builder(String transactionId, long totalCostInMicros) {
			this.transactionId = required("transactionId", transactionId);
			this.totalCostInMicros = totalCostInMicros;
		}

		public Builder setAffiliation(String affiliation) {
			this.affiliation = affiliation;
			return this;
		}

		public Builder setTotalTaxInMicros(long totalTaxInMicros) {
			this.totalTaxInMicros = totalTaxInMicros;
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			this.shippingCostInMicros = shippingCostInMicros;
			return this;
		}

		public Builder setCurrencyCode(String currencyCode) {
			this.currencyCode = currencyCode;
			return this;
		}

		public Transaction build() {
			return new Transaction(this);
		}
	}

	public static class Item {
		final String sku;
		final String name;
		final long priceInMicros;
		final long quantity;
		final String category;

		private Item(Builder builder) {
			sku = builder.sku;
			name = builder.name;
			priceInMicros = builder.priceInMicros;
			quantity = builder.quantity;
			category = builder.category;
		}

		public static class Builder {
			private final String sku;
			private final String name;
			private final long priceInMicros;
			private final long quantity;
			private String category;

			public Builder(String sku, String name, long priceInMicros, long quantity) {
				this.sku = required("SKU", sku);
				this.name = required("name", name);
				this.priceInMicros = priceInMicros;
				this.quantity = quantity;
			}

			public Builder setProductCategory(String category) {
				this.category = category;
				return this;
			}

			public Item build() {
				return new Item(this);
			}
		}
	}
}
