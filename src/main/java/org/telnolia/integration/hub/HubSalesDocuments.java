/*
 * Turns an imported sale into a sales order. create resolves the price list, its currency and the
 * version valid on the sale date, then the seller's business partner and its ship-to and bill-to
 * addresses, all from the connection profile. It then saves a header and one line per sale item.
 * Each record it reads passes an AssistantSecurity read check, and any mismatch raises a
 * functional error. After the lines are saved, the reloaded grand total must equal the sale total
 * at the currency's standard precision. When the profile asks for it and no line product is
 * inactive, complete runs and the total is checked again.
 */
package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MCurrency;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.model.MProductPrice;
import org.compiere.model.MUser;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.json.JSONObject;

/** Builds sales orders from Mercado Libre sales. */
public final class HubSalesDocuments {
	private HubSalesDocuments() {}

	/**
	 * Runs the Complete action. A false result or any status other than Completed raises an error
	 * carrying the process message, so saveEx only persists an order that reached Completed.
	 */
	public static void complete(final MOrder order) {
		order.setDocAction(MOrder.ACTION_Complete);
		if (!order.processIt(MOrder.ACTION_Complete) || !MOrder.STATUS_Completed.equals(order.getDocStatus()))
			throw new AdempiereException("Falló completar: " + (order.getProcessMsg() == null ? "sin detalle" : order.getProcessMsg()));
		order.saveEx();
	}
	/**
	 * Every id comes from the connection profile, and the profile must hold price list, sales rep,
	 * target document type and warehouse keys. tx goes to every read and write, so the header,
	 * lines and any added prices share the caller's transaction.
	 */
	static MOrder create(final Properties ctx, final HubTypes.Connection connection, final MercadoLibreSale sale, final String description,
			final String tx) {
		final JSONObject p = HubMercadoLibre.profile(connection.settings);
		final int list = p.getInt("M_PriceList_ID");
		final MPriceList priceList = new MPriceList(ctx, list, tx);
		AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_Currency"), priceList.getC_Currency_ID(), tx);
		final MCurrency currency = new MCurrency(ctx, priceList.getC_Currency_ID(), tx);
		// Line prices are copied unchanged from the sale, so the sale's currency code must equal
		// the price list's ISO code.
		if (!sale.currency.equals(currency.getISO_Code()))
			throw new ShopifyImportErrors.Functional("La moneda del pedido (" + sale.currency + ") no coincide con la lista de precios seleccionada. "
					+ "Configura una lista en esa moneda.");
		// Picks the newest active version starting on or before the sale date, with the id
		// breaking ties between equal start dates. A non-positive result is treated as no version.
		final int version = DB.getSQLValueEx(tx, "SELECT M_PriceList_Version_ID FROM adempiere.M_PriceList_Version "
				+ "WHERE M_PriceList_ID=? AND AD_Client_ID=? AND IsActive='Y' AND ValidFrom<=? ORDER BY ValidFrom DESC,M_PriceList_Version_ID DESC LIMIT 1",
				Integer.valueOf(list), Integer.valueOf(connection.clientId), sale.date);
		if (version <= 0)
			throw new ShopifyImportErrors.Functional("La lista seleccionada no tiene una versión activa para la fecha de la venta. "
					+ "Crea o corrige su vigencia.");
		AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_PriceList_Version"), version, tx);
		final MUser seller = new MUser(ctx, p.getInt("SalesRep_ID"), tx);
		// The order's customer is the business partner linked to the configured sales rep user,
		// not anyone named in the sale.
		final int partner = seller.getC_BPartner_ID();
		AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner"), partner, tx);
		final MBPartner bp = new MBPartner(ctx, partner, tx);
		if (!bp.isActive()) throw new ShopifyImportErrors.Functional("El socio asociado al vendedor está inactivo.");
		final int shipTo = location(ctx, partner, false, tx);
		final int billTo = location(ctx, partner, true, tx);

		final MOrder order = new MOrder(ctx, 0, tx);
		order.setAD_Org_ID(connection.orgId); order.setIsSOTrx(true); order.setBPartner(bp);
		order.setC_DocTypeTarget_ID(p.getInt("C_DocTypeTarget_ID")); order.setM_Warehouse_ID(p.getInt("M_Warehouse_ID"));
		order.setM_PriceList_ID(list); order.setC_Currency_ID(priceList.getC_Currency_ID());
		order.setIsTaxIncluded(true); order.setSalesRep_ID(seller.get_ID());
		order.setC_BPartner_Location_ID(shipTo); order.setBill_Location_ID(billTo);
		order.setDateOrdered(sale.date); order.setDatePromised(sale.date); order.setDateAcct(sale.date);
		// Keeps the part of the sale key after its first colon, so "ml:123" gives "123". With no
		// colon, indexOf is -1 and the whole key is kept.
		final String reference = sale.key.substring(sale.key.indexOf(':') + 1);
		order.setPOReference(reference); order.setDescription(description); order.saveEx();

		int number = 10;
		for (final MercadoLibreSale.Line item : sale.lines) {
			MProduct product;
			if (item.shipping) {
				final int id = p.optInt("ShippingProduct_ID");
				if (id <= 0) throw new ShopifyImportErrors.Functional("El pedido incluye flete y falta configurar su producto de tipo Servicio en la conexión.");
				AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_Product"), id, tx);
				product = new MProduct(ctx, id, tx);
			} else {
				// Active products are searched first, and an inactive match is used only if none
				// is found. Such a product skips the price check below and later blocks automatic
				// completion.
				product = product(ctx, item.sku, tx);
				if (product == null) {
					product = product(ctx, item.sku, tx, false);
				}
			}
			if (product == null) throw new ShopifyImportErrors.Functional("No se encontró un producto accesible para el SKU "
					+ ShopifyImportErrors.reference(item.sku) + ". Revisa su código/SKU y sus permisos.");
			if (item.shipping && (!"S".equals(product.getProductType()) || product.isStocked()))
				throw new ShopifyImportErrors.Functional("El producto de flete debe ser un servicio activo, no almacenable.");
			// If the version has no active price row, one is added at the sale price only when
			// AutoAddToPriceList is set; otherwise the import stops.
			if (product.isActive() && !price(ctx, version, product, item.price, p.optBoolean("AutoAddToPriceList"), tx))
				throw new ShopifyImportErrors.Functional((item.shipping ? "El servicio de flete" : "El SKU " + ShopifyImportErrors.reference(item.sku))
						+ " no tiene precio en la versión vigente de la lista seleccionada. Agrega su precio o activa añadir precios faltantes.");
			final MOrderLine line = new MOrderLine(order);
			line.setM_Product_ID(product.get_ID(), true); line.setLine(number); number += 10;
			// List, limit, entered and actual prices all equal the sale price with no discount, so
			// each line amount is quantity times the sale price.
			line.setQty(item.quantity); line.setPrice(item.price); line.setPriceEntered(item.price);
			line.setPriceList(item.price); line.setPriceLimit(item.price); line.setDiscount(BigDecimal.ZERO);
			// Non-shipping items need a colon in their reference, whose leading part is kept as
			// the order number.
			line.setDescription(item.shipping ? "Flete Mercado Libre"
					: "Mercado Libre · orden " + item.reference.substring(0, item.reference.indexOf(':')));
			line.saveEx();
		}
		// Reloads so the grand total reflects the saved lines. Both totals round half up, so at
		// precision 2 the values 100.005 and 100.01 compare equal.
		order.load(tx);
		final int precision = currency.getStdPrecision();
		if (order.getGrandTotal().setScale(precision, RoundingMode.HALF_UP).compareTo(
				sale.total.setScale(precision, RoundingMode.HALF_UP)) != 0)
			throw new ShopifyImportErrors.Functional("El total calculado en Eureka no coincide con Mercado Libre. Revisa IVA incluido, impuestos, unidades"
					+ " y redondeo de la lista seleccionada; no se guardó la nota de venta.");
		if (p.optBoolean("IsComplete") && inactiveProductMessage(order) == null) {
			complete(order);
			order.load(tx);
			// Completing can recompute totals, so the same rounded comparison is repeated on the
			// reloaded order.
			if (order.getGrandTotal().setScale(precision, RoundingMode.HALF_UP).compareTo(
					sale.total.setScale(precision, RoundingMode.HALF_UP)) != 0)
				throw new ShopifyImportErrors.Functional("Al completar, Eureka cambió el total de la venta. Revisa la composición y precios"
						+ " de los packs, impuestos y redondeo; se revirtió toda la nota de venta.");
		}
		return order;
	}

	/**
	 * Names the inactive products of the order's lines, which keep it from being completed; null
	 * when every product is active.
	 */
	public static String inactiveProductMessage(final MOrder order) {
		final StringBuilder products = new StringBuilder();
		// Lines with no product id are skipped. Search keys are joined with ", ", for example "A,
		// B".
		for (final MOrderLine line : order.getLines(true, null))
			if (line.getM_Product_ID() > 0 && !line.getProduct().isActive())
				products.append(products.length() == 0 ? "" : ", ").append(line.getProduct().getValue());
		return products.length() == 0 ? null
				: "La orden tiene productos inactivos (" + products + "). Actívalos antes de completarla.";
	}

	/**
	 * Returns the lowest-id active, access-filtered location flagged for billing or shipping as
	 * asked. If none is found, a functional error is raised.
	 */
	static int location(final Properties ctx, final int partner, final boolean bill, final String tx) {
		final MBPartnerLocation location = new Query(ctx, "C_BPartner_Location",
				"C_BPartner_ID=? AND " + (bill ? "IsBillTo" : "IsShipTo") + "='Y'", tx).setClient_ID().setOnlyActiveRecords(true)
				.setApplyAccessFilter(true).setParameters(Integer.valueOf(partner)).setOrderBy("C_BPartner_Location_ID").first();
		if (location == null) throw new ShopifyImportErrors.Functional("El cliente de la nota no tiene una dirección activa y accesible de "
				+ (bill ? "facturación" : "despacho") + ". Completa esa dirección antes de importar.");
		AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner_Location"), location.get_ID(), tx);
		return location.get_ID();
	}

	static MProduct product(final Properties ctx, final String sku, final String tx) {
		return product(ctx, sku, tx, true);
	}

	/**
	 * A null or blank SKU returns null. Otherwise Value is tried first and then SKU, each compared
	 * case-insensitively with the trimmed input and limited to the requested IsActive flag. Two or
	 * more matches in one column are an error, one match is returned, and no match falls through
	 * to the next column.
	 */
	private static MProduct product(final Properties ctx, final String sku, final String tx, final boolean active) {
		if (sku == null || sku.isBlank()) return null;
		for (final String column : new String[] { "Value", "SKU" }) {
			final List<MProduct> rows = new Query(ctx, MProduct.Table_Name, "UPPER(" + column + ")=? AND IsActive=?", tx)
					.setClient_ID().setApplyAccessFilter(true).setParameters(sku.trim().toUpperCase(Locale.ROOT),
							active ? "Y" : "N").list();
			if (rows.size() > 1) throw new ShopifyImportErrors.Functional("El SKU " + ShopifyImportErrors.reference(sku)
					+ " identifica más de un producto accesible. Corrige el catálogo antes de importar.");
			if (rows.size() == 1) {
				AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_Product"), rows.get(0).get_ID(), tx);
				return rows.get(0);
			}
		}
		return null;
	}

	/**
	 * Any active price row for the product in the version counts as present, whatever its amounts.
	 * Otherwise a row with list, standard and limit all equal to amount is saved only when add is
	 * set; false means none exists and none was added.
	 */
	static boolean price(final Properties ctx, final int version, final MProduct product, final BigDecimal amount,
			final boolean add, final String tx) {
		final List<MProductPrice> existing = new Query(ctx, MProductPrice.Table_Name,
				"M_PriceList_Version_ID=? AND M_Product_ID=?", tx).setClient_ID().setOnlyActiveRecords(true).setApplyAccessFilter(true)
				.setParameters(Integer.valueOf(version), Integer.valueOf(product.get_ID())).list();
		if (!existing.isEmpty()) return true;
		if (!add) return false;
		final MProductPrice row = new MProductPrice(ctx, 0, tx);
		row.setM_PriceList_Version_ID(version); row.setM_Product_ID(product.get_ID());
		row.setPriceList(amount); row.setPriceStd(amount); row.setPriceLimit(amount); row.saveEx();
		return true;
	}
}
