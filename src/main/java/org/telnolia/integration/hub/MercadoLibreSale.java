package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * One Mercado Libre sale to turn into a sales order: an order, or the orders of a pack. The key is
 * "order:<id>" or "pack:<id>"; each line's reference is "<orderId>:<item>".
 */
final class MercadoLibreSale {
	String key;
	String currency;
	Timestamp date;
	BigDecimal total;
	final List<Line> lines = new ArrayList<>();

	static final class Line {
		boolean shipping;
		String sku;
		BigDecimal quantity;
		BigDecimal price;
		String reference;
	}
}
