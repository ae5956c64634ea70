package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Walmart purchase orders as the Marketplace API gives them: purchaseOrderId, orderDate (epoch
 * milliseconds), orderSummary.totalAmount, and orderLines.orderLine with item.sku,
 * orderLineQuantity.amount, charges.charge (chargeType, chargeAmount.amount and its tax) and
 * orderLineStatuses.orderLineStatus (status, statusQuantity.amount). A line's amounts are its
 * charges by type: PRODUCT, DISCOUNT, SHIPPING, SHIPPING_DISCOUNT, and TAX for a tax billed as a
 * charge of its own (productTax); another type leaves the order unreconciled. The taxes on product and discount charges are the line's tax, the
 * part of them already included in the charge amounts (tax.included) its embedded tax; the taxes
 * on shipping charges not so included are its shipping tax.
 */
public final class WalmartOrders {
	private static final Set<String> STATUSES = Set.of("Created", "Acknowledged", "Shipped", "Delivered", "Cancelled");

	private WalmartOrders() {
	}

	public static final class Page {
		public final List<Order> orders = new ArrayList<>();
	}

	public static final class Order {
		public String purchaseOrderId;
		public Instant orderedAt;
		public BigDecimal total;
		public final List<Line> lines = new ArrayList<>();
		boolean documented = true;

		/**
		 * Only documented charges; every line either wholly cancelled or with none of its units
		 * cancelled, its statuses documented and covering its quantity; and the gross of the lines not
		 * cancelled, with their freight, equal to the order's total.
		 */
		public boolean reconciled() {
			BigDecimal sum = BigDecimal.ZERO;
			if (!documented)
				return false;
			for (final Line line : lines) {
				if (!line.statuses.stream().allMatch(STATUSES::contains)
						|| line.statusQuantity.compareTo(line.quantity) != 0
						|| !line.cancelled() && line.statuses.contains("Cancelled"))
					return false;
				if (!line.cancelled())
					sum = sum.add(line.amounts.product).add(line.amounts.discount).add(line.productTax)
							.add(line.amounts.tax.subtract(line.embeddedTax)).add(line.amounts.shipping)
							.add(line.amounts.shippingDiscount).add(line.shippingTax);
			}
			return sum.compareTo(total) == 0;
		}
	}

	public static final class Line {
		public String sku;
		public BigDecimal quantity;
		public final Amounts amounts = new Amounts();
		public BigDecimal productTax = BigDecimal.ZERO;
		public BigDecimal embeddedTax = BigDecimal.ZERO;
		public BigDecimal shippingTax = BigDecimal.ZERO;
		final List<String> statuses = new ArrayList<>();
		BigDecimal statusQuantity = BigDecimal.ZERO;

		/** Every unit of the line is cancelled. */
		public boolean cancelled() {
			return !statuses.isEmpty() && statuses.stream().allMatch("Cancelled"::equals);
		}
	}

	public static final class Amounts {
		public BigDecimal product = BigDecimal.ZERO;
		public BigDecimal discount = BigDecimal.ZERO;
		public BigDecimal tax = BigDecimal.ZERO;
		public BigDecimal shipping = BigDecimal.ZERO;
		public BigDecimal shippingDiscount = BigDecimal.ZERO;
	}

	static Order order(final JSONObject raw) {
		final Order order = new Order();
		order.purchaseOrderId = raw.getString("purchaseOrderId");
		order.orderedAt = Instant.ofEpochMilli(raw.getLong("orderDate"));
		order.total = raw.getJSONObject("orderSummary").getJSONObject("totalAmount").getBigDecimal("currencyAmount");
		for (final JSONObject source : HubMarketplaces.elements(raw.getJSONObject("orderLines"), "orderLine")) {
			final Line line = new Line();
			line.sku = source.getJSONObject("item").getString("sku");
			line.quantity = new BigDecimal(source.getJSONObject("orderLineQuantity").get("amount").toString());
			for (final JSONObject charge : HubMarketplaces.elements(source.optJSONObject("charges"), "charge")) {
				final String type = charge.getString("chargeType");
				final BigDecimal amount = charge.getJSONObject("chargeAmount").getBigDecimal("amount");
				final JSONObject tax = charge.optJSONObject("tax");
				final BigDecimal taxAmount = tax == null ? BigDecimal.ZERO
						: tax.getJSONObject("taxAmount").getBigDecimal("amount");
				final boolean included = tax != null && tax.optBoolean("included");
				if ("PRODUCT".equals(type) || "DISCOUNT".equals(type)) {
					if ("PRODUCT".equals(type))
						line.amounts.product = line.amounts.product.add(amount);
					else
						line.amounts.discount = line.amounts.discount.add(amount);
					line.amounts.tax = line.amounts.tax.add(taxAmount);
					if (included)
						line.embeddedTax = line.embeddedTax.add(taxAmount);
				} else if ("SHIPPING".equals(type) || "SHIPPING_DISCOUNT".equals(type)) {
					if ("SHIPPING".equals(type))
						line.amounts.shipping = line.amounts.shipping.add(amount);
					else
						line.amounts.shippingDiscount = line.amounts.shippingDiscount.add(amount);
					if (!included)
						line.shippingTax = line.shippingTax.add(taxAmount);
				} else if ("TAX".equals(type))
					line.productTax = line.productTax.add(amount);
				else
					order.documented = false;
			}
			for (final JSONObject status : HubMarketplaces.elements(source.optJSONObject("orderLineStatuses"), "orderLineStatus")) {
				line.statuses.add(status.getString("status"));
				line.statusQuantity = line.statusQuantity.add(new BigDecimal(
						status.getJSONObject("statusQuantity").get("amount").toString()));
			}
			order.lines.add(line);
		}
		return order;
	}
}
