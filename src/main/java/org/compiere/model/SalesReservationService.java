/*
 * Keeps sales-order stock reservations consistent within one document transaction. It takes locks
 * in a fixed sequence: a shared client advisory lock, partner credit locks, order or document
 * rows, then exclusive warehouse/product advisory locks. It also validates return dispositions and
 * tracks the quantity that definitive returns cancel on order lines. setReserved is the core path:
 * it locks the order, derives the target and the difference from the stored QtyReserved, and moves
 * that difference through M_Storage. When storage is negative or short, repairStorageReservation
 * rebuilds it from sales order lines, or logs and defers when permissions or shared
 * production/distribution reservations prevent that.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class SalesReservationService
{
	/**
	 * Column names read and written through the generic PO value accessors; CANCELLED must exist
	 * on C_OrderLine, or cancelled() throws.
	 */
	public static final String DISPOSITION="EK_ReturnDisposition";
	public static final String RETURN_MATERIAL="EK_ReturnMaterial";
	public static final String CANCELLED="EK_QtyReturnCancelled";
	public static final String APPLIED_CANCELLED="EK_ReturnCancelledQty";
	/**
	 * Return disposition codes: DEFINITIVE adds the returned quantity to the line's cancelled
	 * quantity in applyReturn, while REPLACEMENT adds nothing but needs an open original sales
	 * order.
	 */
	public static final String DEFINITIVE="D", REPLACEMENT="R";

	private SalesReservationService(){}

	/**
	 * Every lock taken here is transaction-scoped (advisory xact locks and FOR UPDATE), so a null
	 * or blank name such as "  " is rejected before any lock is attempted.
	 */
	public static void requireTransaction(String trx)
	{
		if(trx==null||trx.trim().isEmpty())
			throw new AdempiereException("La operación de reservas requiere una transacción documental.");
	}

	/**
	 * Takes the shared client lock first, then an exclusive advisory lock keyed on (warehouse,
	 * product), so reservers of the same product in the same warehouse wait for each other until
	 * commit or rollback.
	 */
	public static void lockStorage(int warehouse, int product, String trx)
	{
		requireTransaction(trx);
		// A non-positive client ID from this lookup makes lockClient throw.
		lockClient(DB.getSQLValueEx(trx,
			"SELECT AD_Client_ID FROM M_Warehouse WHERE M_Warehouse_ID=?",warehouse),false,trx);
		try(PreparedStatement ps=DB.prepareStatement("SELECT pg_advisory_xact_lock(?, ?)",trx))
		{
			ps.setInt(1,warehouse);
			ps.setInt(2,product);
			try(ResultSet rs=ps.executeQuery())
			{
				// The lock is acquired when the query runs; reading the row only consumes the
				// result.
				rs.next();
			}
		}
		catch(SQLException ex)
		{throw new AdempiereException("No se pudo bloquear el saldo de bodega",ex);}
	}

	/** Locks the client, the order's partner credit and the order row. */
	public static void lockOrder(int order, String trx)
	{
		requireTransaction(trx);
		lockClient(DB.getSQLValueEx(trx,
			"SELECT AD_Client_ID FROM C_Order WHERE C_Order_ID=?",order),false,trx);
		// Partner credit is locked before the order row, matching the client, partners, document
		// sequence that lockDocument uses.
		CustomerCreditService.lockOrderPartner(order,trx);
		// Row lock only; the returned ID is discarded.
		DB.getSQLValueEx(trx,"SELECT C_Order_ID FROM C_Order WHERE C_Order_ID=? FOR UPDATE",order);
	}
	/** Shared client locks can coexist; an exclusive lock waits for them and blocks new ones. */
	public static void lockClient(int client, boolean exclusive, String trx)
	{
		requireTransaction(trx);
		if(client<=0) throw new AdempiereException("Cliente de reservas inválido.");
		// Shared locks let ordinary reservation work run in parallel, while an exclusive caller
		// waits for all of them.
		String sql=exclusive?"SELECT pg_advisory_xact_lock(?,0)":"SELECT pg_advisory_xact_lock_shared(?,0)";
		try(PreparedStatement ps=DB.prepareStatement(sql,trx))
		{
			// The negated client ID keeps this key apart from storage keys: client 11 locks (-11,
			// 0), while lockStorage uses a warehouse ID as the first part.
			ps.setInt(1,-client);
			try(ResultSet rs=ps.executeQuery()){rs.next();}
		}
		catch(SQLException ex)
		{throw new AdempiereException("No se pudo bloquear la conciliación de reservas",ex);}
	}
	/**
	 * The caller passes the DocStatus it last read. The row is re-read under FOR UPDATE, so
	 * processing stops if another transaction changed the status meanwhile.
	 */
	public static void lockDocument(PO po,String expected)
	{
		requireTransaction(po.get_TrxName());
		lockClient(po.getAD_Client_ID(),false,po.get_TrxName());
		CustomerCreditService.lockDocumentPartners(po);
		String table=po.get_TableName();
		// The table name is concatenated into the SQL, so only these three tables are accepted.
		if(!"C_Order".equals(table)&&!"M_InOut".equals(table)&&!"C_Invoice".equals(table))
			throw new IllegalArgumentException("Unsupported reservation document");
		String current=DB.getSQLValueStringEx(po.get_TrxName(),
			"SELECT DocStatus FROM "+table+" WHERE "+table+"_ID=? FOR UPDATE",po.get_ID());
		// A null status also covers a document row that no longer exists.
		if(current==null||!current.equals(expected))
			throw new AdempiereException("El documento cambió en otra operación. Actualícelo antes de procesar.");
	}
	/** Locks related orders in stable ID order. */
	public static void lockMovementOrders(MInOutLine[] lines,String trx)
	{
		// The TreeSet removes duplicate orders and yields ascending IDs, so concurrent callers
		// lock shared orders in the same sequence.
		Set<Integer> orders=new TreeSet<>();
		for(MInOutLine line:lines)
		{
			int oll=line.getC_OrderLine_ID();
			// A line without an order line but with an RMA line resolves to the order line of the
			// shipment line the RMA refers to.
			if(oll==0&&line.getM_RMALine_ID()>0)
				oll=DB.getSQLValueEx(trx,"SELECT io.C_OrderLine_ID "
					+"FROM M_RMALine r JOIN M_InOutLine io ON io.M_InOutLine_ID=r.M_InOutLine_ID "
					+"WHERE r.M_RMALine_ID=?",line.getM_RMALine_ID());
			if(oll>0)
			{
				int order=DB.getSQLValueEx(trx,
					"SELECT C_Order_ID FROM C_OrderLine WHERE C_OrderLine_ID=?",oll);
				if(order>0) orders.add(order);
			}
		}
		// Each lockOrder also takes the client and partner credit locks for that order.
		for(int order:orders) lockOrder(order,trx);
	}

	/** Locks the movement warehouse and the order line warehouse of each line in stable key order. */
	public static void lockMovementStorage(MInOutLine[] lines,String trx)
	{
		// The padded string key removes duplicate warehouse/product pairs and sorts them ascending
		// for a consistent lock sequence.
		Map<String,int[]> ordered=new TreeMap<>();
		for(MInOutLine line:lines)
		{
			// The warehouse where the movement happens, taken from its locator.
			int warehouse=MLocator.get(line.getCtx(),
				line.getM_Locator_ID()).getM_Warehouse_ID();
			addStorageKey(ordered,warehouse,line.getM_Product_ID());
			int oll=line.getC_OrderLine_ID();
			if(oll==0&&line.getM_RMALine_ID()>0)
				oll=DB.getSQLValueEx(trx,"SELECT io.C_OrderLine_ID "
					+"FROM M_RMALine r JOIN M_InOutLine io "
					+"ON io.M_InOutLine_ID=r.M_InOutLine_ID "
					+"WHERE r.M_RMALine_ID=?",line.getM_RMALine_ID());
			if(oll>0)
			{
				// The order line's warehouse can differ from the movement's, so the pair holding
				// the reservation is locked as well.
				int reserved=DB.getSQLValueEx(trx,
					"SELECT M_Warehouse_ID FROM C_OrderLine "
					+"WHERE C_OrderLine_ID=?",oll);
				addStorageKey(ordered,reserved,line.getM_Product_ID());
			}
		}
		for(int[] key:ordered.values()) lockStorage(key[0],key[1],trx);
	}

	private static void addStorageKey(Map<String,int[]> keys,int warehouse,int product)
	{
		// Lines without a warehouse or product contribute no lock.
		if(warehouse<=0||product<=0) return;
		/* TreeMap sorting is lexicographic, so zero-pad both numeric IDs.
		   "10:20" would otherwise sort before "9:20" and invert lock order. */
		keys.put(String.format(Locale.ROOT,"%010d:%010d",warehouse,product),
			new int[]{warehouse,product});
	}

	/** Locks the warehouse/product storage of each order line in stable key order. */
	public static void lockOrderStorage(MOrderLine[] lines,String trx)
	{
		Map<String,int[]> ordered=new TreeMap<>();
		for(MOrderLine line:lines)
			addStorageKey(ordered,line.getM_Warehouse_ID(),line.getM_Product_ID());
		for(int[] key:ordered.values()) lockStorage(key[0],key[1],trx);
	}

	public static boolean isOpen(String status)
	{return "CO".equals(status)||"IP".equals(status)||"WP".equals(status);}
	public static boolean isTerminal(String status)
	{return "CL".equals(status)||"VO".equals(status)||"RE".equals(status);}
	/**
	 * The invoice's own flag wins; otherwise the target document type decides, falling back to the
	 * actual type when no target is set.
	 */
	public static boolean isMaterialReturn(MInvoice invoice)
	{
		if(invoice.get_ValueAsBoolean(RETURN_MATERIAL)) return true;
		int docType=invoice.getC_DocTypeTarget_ID()>0
			?invoice.getC_DocTypeTarget_ID():invoice.getC_DocType_ID();
		MDocType type=MDocType.get(invoice.getCtx(),docType);
		return type!=null&&type.get_ValueAsBoolean(RETURN_MATERIAL);
	}
	/**
	 * Open quantity clamped at zero. For example, ordered 10, delivered 3 and cancelled 2 give 5;
	 * delivered 9 and cancelled 2 give -1, which becomes 0. Ineligible lines or a non-positive
	 * ordered quantity give 0.
	 */
	public static BigDecimal target(boolean eligible,BigDecimal ordered,
		BigDecimal delivered,BigDecimal cancelled)
	{
		return eligible&&ordered.signum()>0
			?ordered.subtract(delivered).subtract(cancelled).max(Env.ZERO):Env.ZERO;
	}
	public static BigDecimal cancelled(MOrderLine line)
	{
		// A missing column fails loudly instead of silently reading as zero; a null stored value
		// counts as zero.
		if(line.get_ColumnIndex(CANCELLED)<0)
			throw new AdempiereException("Falta instalar el diccionario de reservas: "+CANCELLED);
		Object value=line.get_Value(CANCELLED);
		return value==null?Env.ZERO:(BigDecimal)value;
	}

	/**
	 * Resolution order: the line's own order line; without a referenced invoice line, its shipment
	 * line's order line; otherwise the referenced line's order line or that line's shipment order
	 * line. Non-positive results become 0, meaning none.
	 */
	public static int orderLineId(MInvoiceLine line)
	{
		if(line.getC_OrderLine_ID()>0) return line.getC_OrderLine_ID();
		int invoiceLine=line.getRef_InvoiceLine_ID();
		if(invoiceLine<=0)
		{
			if(line.getM_InOutLine_ID()<=0) return 0;
			return Math.max(0,DB.getSQLValueEx(line.get_TrxName(),"SELECT C_OrderLine_ID "
				+"FROM M_InOutLine WHERE M_InOutLine_ID=? AND AD_Client_ID=?",
				line.getM_InOutLine_ID(),line.getAD_Client_ID()));
		}
		// The referenced line resolves through its shipment line when it has no order line.
		return Math.max(0,DB.getSQLValueEx(line.get_TrxName(),
			"SELECT COALESCE(NULLIF(il.C_OrderLine_ID,0),io.C_OrderLine_ID) FROM C_InvoiceLine il "
			+"LEFT JOIN M_InOutLine io ON io.M_InOutLine_ID=il.M_InOutLine_ID "
			+"AND io.AD_Client_ID=il.AD_Client_ID "
			+"WHERE il.C_InvoiceLine_ID=? AND il.AD_Client_ID=?",
			invoiceLine,line.getAD_Client_ID()));
	}

	public static void validateDisposition(String disposition,int orderLine,
		int client,String trx)
	{
		// Only "D" or "R" is accepted. Without an original order line only "D" passes, because
		// replacement needs an order to reserve against.
		if(!DEFINITIVE.equals(disposition)&&!REPLACEMENT.equals(disposition))
			throw new AdempiereException("Seleccione devolución Definitiva o Con reposición en cada línea.");
		if(orderLine<=0)
		{
			if(REPLACEMENT.equals(disposition))
				throw new AdempiereException("La reposición requiere una línea de orden de venta original.");
			return;
		}
		String status=DB.getSQLValueStringEx(trx,"SELECT o.DocStatus "
			+"FROM C_Order o JOIN C_OrderLine ol ON ol.C_Order_ID=o.C_Order_ID "
			+"WHERE ol.C_OrderLine_ID=? AND ol.AD_Client_ID=? AND o.IsSOTrx='Y'",
			orderLine,client);
		// A null status means the order line is missing, belongs to another client or is not on a
		// sales order.
		if(status==null)
			throw new AdempiereException("La línea de devolución no pertenece a una venta del cliente.");
		if(REPLACEMENT.equals(disposition)&&!isOpen(status))
			throw new AdempiereException("Sin reserva: orden cerrada o no disponible para reposición.");
	}

	public static void validateCreditReturnLine(MInvoice invoice,MInvoiceLine line)
	{
		// Lines without a product or with non-stocked products need no reservation checks.
		if(line.getM_Product_ID()<=0||!line.getM_Product().isStocked()) return;
		int reference=line.getRef_InvoiceLine_ID();
		if(reference<=0)
			throw new AdempiereException("Seleccione la línea de factura original para la devolución.");
		MInvoiceLine original=new MInvoiceLine(invoice.getCtx(),reference,invoice.get_TrxName());
		// The original line must match the client, the invoice in AJ_RefDoc_ID and the product,
		// and both lines must resolve to the same order line.
		if(original.getAD_Client_ID()!=invoice.getAD_Client_ID()
			||original.getC_Invoice_ID()!=invoice.get_ValueAsInt("AJ_RefDoc_ID")
			||original.getM_Product_ID()!=line.getM_Product_ID()
			||orderLineId(original)!=orderLineId(line))
			throw new AdempiereException("La devolución no coincide con la factura y línea de venta originales.");
		if(line.getQtyInvoiced().signum()<=0)
			throw new AdempiereException("La cantidad de devolución debe ser positiva.");
		// The disposition is checked against the original line's order line, which the previous
		// check made equal to this line's.
		validateDisposition(line.get_ValueAsString(DISPOSITION),
			orderLineId(original),invoice.getAD_Client_ID(),invoice.get_TrxName());
	}

	public static void applyReturn(MInOutLine movement,MOrderLine line,boolean reversal)
	{
		// Purchase lines and lines of return orders keep their cancelled quantity unchanged.
		if(line==null||!line.isSOTrx()||line.getParent().isReturnOrder()) return;
		BigDecimal delta=Env.ZERO;
		if(reversal)
		{
			MInOutLine original=new MInOutLine(movement.getCtx(),
				movement.getReversalLine_ID(),movement.get_TrxName());
			// A reversal undoes exactly what the original movement recorded. Recording 4 gives a
			// delta of -4, and no recorded value gives 0.
			Object prior=original.get_Value(APPLIED_CANCELLED);
			delta=prior==null?Env.ZERO:((BigDecimal)prior).negate();
		}
		else
		{
			String disposition=movement.get_ValueAsString(DISPOSITION);
			validateDisposition(disposition,line.get_ID(),line.getAD_Client_ID(),
				movement.get_TrxName());
			// REPLACEMENT keeps delta at zero but still records 0 on the movement.
			if(DEFINITIVE.equals(disposition)) delta=movement.getMovementQty();
		}
		BigDecimal cancelled=cancelled(line).add(delta);
		// Example: cancelled 1 with a reversal of -4 gives -3, which is refused.
		if(cancelled.signum()<0)
			throw new AdempiereException("La reversión excede la cantidad cancelada por devolución.");
		// The order line is only set here and must be saved by the caller; the movement is saved
		// now.
		line.set_ValueOfColumn(CANCELLED,cancelled);
		movement.set_ValueOfColumn(APPLIED_CANCELLED,delta);
		movement.saveEx();
	}

	public static BigDecimal reservationTarget(MOrderLine line)
	{
		MOrder order=line.getParent();
		boolean stocked=line.getProduct()!=null&&line.getProduct().isStocked();
		// Only completed, binding, non-return sales orders with a stocked product reserve
		// anything.
		return target(order.isSOTrx()&&"CO".equals(order.getDocStatus())
			&&order.isBinding()&&!order.isReturnOrder()&&stocked,
			line.getQtyOrdered(),line.getQtyDelivered(),cancelled(line));
	}

	public static void reserve(MOrderLine line,boolean allocationsAdvanced)
	{
		// Without advanced allocations the target is zero, so any existing reservation is
		// released.
		BigDecimal target=allocationsAdvanced?reservationTarget(line):Env.ZERO;
		// The attribute instance requirement is checked only when something will actually be
		// reserved.
		if(target.signum()>0)
			MAttributeSet.validateAttributeSetInstanceMandatory(line.getProduct(),
				MOrderLine.Table_ID,true,line.getM_AttributeSetInstance_ID());
		setReserved(line,target);
	}

	public static void setReserved(MOrderLine line,BigDecimal target)
	{
		requireTransaction(line.get_TrxName());
		// Negative targets are treated as zero.
		target=target.max(Env.ZERO);
		/* Lock the parent order before its storage. */
		lockOrder(line.getC_Order_ID(),line.get_TrxName());
		if(target.signum()>0)
		{
			String orderStatus=DB.getSQLValueStringEx(line.get_TrxName(),
				"SELECT DocStatus FROM C_Order WHERE C_Order_ID=?",line.getC_Order_ID());
			// The status is re-read after the order lock; any status other than CO releases the
			// reservation.
			if(!"CO".equals(orderStatus)) target=Env.ZERO;
		}
		// The locked database value is the baseline, not the in-memory one, so concurrent changes
		// are not lost.
		BigDecimal existing=DB.getSQLValueBDEx(line.get_TrxName(),
			"SELECT QtyReserved FROM C_OrderLine WHERE C_OrderLine_ID=? FOR UPDATE",
			line.get_ID());
		if(existing==null)
			throw new AdempiereException("No existe la línea de reserva.");
		// A negative stored value counts as zero: target 5 with existing 3 gives delta 2, and
		// existing -2 with target 0 gives delta 0.
		BigDecimal delta=target.subtract(existing.max(Env.ZERO));
		// A negative existing value forces the storage path even when delta is zero, so the
		// negative pool gets repaired.
		if(delta.signum()!=0||existing.signum()<0)
		{
			// For products that are not stocked, only the line's QtyReserved changes.
			if(line.getProduct()!=null&&line.getProduct().isStocked())
			{
				int asi=reservationASI(line);
				// The storage lock comes after the order lock from above, keeping the global lock
				// sequence.
				lockStorage(line.getM_Warehouse_ID(),line.getM_Product_ID(),line.get_TrxName());
				MWarehouse warehouse=MWarehouse.get(line.getCtx(),line.getM_Warehouse_ID());
				if(warehouse.getAD_Client_ID()!=line.getAD_Client_ID())
					throw new AdempiereException("La bodega de reserva pertenece a otro cliente.");
				boolean negativePool=existing.signum()<0||DB.getSQLValueEx(line.get_TrxName(),
					"SELECT COUNT(*) FROM M_Storage WHERE AD_Client_ID=? "
					+"AND M_Product_ID=? AND COALESCE(M_AttributeSetInstance_ID,0)=? "
					+"AND QtyReserved<0 AND M_Locator_ID IN "
					+"(SELECT M_Locator_ID FROM M_Locator WHERE M_Warehouse_ID=?)",
					line.getAD_Client_ID(),line.getM_Product_ID(),asi,
					line.getM_Warehouse_ID())>0;
				// When repair is deferred, storage is left untouched and only the line's value is
				// set.
				if(negativePool&&repairStorageReservation(line,asi,Env.ZERO)==null)
				{
					line.setQtyReserved(target);
					return;
				}
				if(delta.signum()<0)
				{
					BigDecimal remaining=delta.negate();
					// Release draws from positive reserved rows in this warehouse, lowest locator
					// first.
					List<MStorage> rows=new Query(line.getCtx(),MStorage.Table_Name,
						"AD_Client_ID=? AND M_Product_ID=? AND COALESCE(M_AttributeSetInstance_ID,0)=? "
						+"AND QtyReserved>0 AND M_Locator_ID IN "
						+"(SELECT M_Locator_ID FROM M_Locator WHERE M_Warehouse_ID=?)",line.get_TrxName())
						.setParameters(line.getAD_Client_ID(),line.getM_Product_ID(),asi,
							line.getM_Warehouse_ID())
						.setOrderBy("M_Locator_ID").list();
					/* If the reserved storage is lower than the quantity to release,
					   rebuild it from the order lines inside the caller's transaction
					   before subtracting. */
					BigDecimal availableReservation=Env.ZERO;
					for(MStorage row:rows)
						availableReservation=availableReservation.add(row.getQtyReserved());
					// Example: releasing 5 when the rows hold 3 triggers a rebuild that guarantees
					// at least 5.
					if(availableReservation.compareTo(remaining)<0)
						rows=repairStorageReservation(line,asi,remaining);
					// A deferred repair leaves no rows, so the release skips storage.
					if(rows==null) rows=Collections.emptyList();
					for(MStorage row:rows)
					{
						// Each row gives up at most what it holds, until the released quantity is
						// used up.
						BigDecimal taken=remaining.min(row.getQtyReserved());
						row.setQtyReserved(row.getQtyReserved().subtract(taken));
						row.saveEx();
						remaining=remaining.subtract(taken);
						if(remaining.signum()==0) break;
					}
				}
				else if(delta.signum()>0&&!MStorage.add(line.getCtx(),warehouse.get_ID(),
					warehouse.getDefaultLocator().get_ID(),line.getM_Product_ID(),asi,asi,
					Env.ZERO,delta,Env.ZERO,line.get_TrxName()))
					throw new AdempiereException("No se pudo actualizar la reserva de bodega.");
			}
		}
		// Set only in memory; the caller saves the line.
		line.setQtyReserved(target);
	}

	/**
	 * Rebuilds the warehouse reserved storage from the sales order lines; physical
	 * quantities are not changed. Returns null when the repair is deferred.
	 */
	private static List<MStorage> repairStorageReservation(MOrderLine ol,int productASI,
		BigDecimal required)
	{
		String trx=ol.get_TrxName();
		int client=ol.getAD_Client_ID();
		int warehouse=ol.getM_Warehouse_ID();
		int product=ol.getM_Product_ID();
		MRole role=MRole.getDefault(ol.getCtx(),false);
		// The context, the role and the line must all be the same client, and the role needs
		// access to the QtyReserved column.
		if(Env.getAD_Client_ID(ol.getCtx())!=client
			||role.getAD_Client_ID()!=client
			||!role.isClientAccess(client,true)
			||!role.isColumnAccess(MStorage.Table_ID,
				MColumn.getColumn_ID(MStorage.Table_Name,MStorage.COLUMNNAME_QtyReserved),false))
			return deferStorageRepair(ol,productASI,"Permisos de reserva de bodega");
		MWarehouse warehouseRecord=MWarehouse.get(ol.getCtx(),warehouse);
		if(!role.isTableAccess(MWarehouse.Table_ID,false)
			||!role.isOrgAccess(warehouseRecord.getAD_Org_ID(),true)
			||!role.isRecordAccess(MWarehouse.Table_ID,warehouse,false))
			return deferStorageRepair(ol,productASI,"Permisos de bodega");
		// Distribution and production lines also reserve this product here, so a total from sales
		// lines alone would drop their share.
		int otherRequirements=DB.getSQLValueEx(trx,
			"SELECT (SELECT COUNT(*) FROM DD_OrderLine dl JOIN M_Locator loc ON loc.M_Locator_ID=dl.M_Locator_ID "
			+"WHERE dl.AD_Client_ID=? AND dl.M_Product_ID=? AND loc.M_Warehouse_ID=? AND dl.QtyReserved<>0) "
			+"+ (SELECT COUNT(*) FROM PP_Order_BOMLine WHERE AD_Client_ID=? "
			+"AND M_Product_ID=? AND M_Warehouse_ID=? AND QtyReserved<>0)",
			client,product,warehouse,client,product,warehouse);
		if(otherRequirements>0)
			return deferStorageRepair(ol,productASI,
				"Reservas compartidas con producción o distribución");
		// The target storage total: the sum of positive sales line reservations for this client,
		// warehouse, product and ASI.
		BigDecimal expected;
		try(PreparedStatement ps=DB.prepareStatement(
			"SELECT COALESCE(SUM(GREATEST(ol.QtyReserved,0)),0) "
			+"FROM C_OrderLine ol JOIN C_Order o ON o.C_Order_ID=ol.C_Order_ID "
			+"AND o.AD_Client_ID=ol.AD_Client_ID "
			+"JOIN M_Product p ON p.M_Product_ID=ol.M_Product_ID "
			+"LEFT JOIN M_AttributeSet mas ON mas.M_AttributeSet_ID=p.M_AttributeSet_ID "
			+"WHERE ol.AD_Client_ID=? AND o.IsSOTrx='Y' AND ol.M_Warehouse_ID=? "
			+"AND ol.M_Product_ID=? AND CASE WHEN mas.IsInstanceAttribute='Y' "
			+"THEN COALESCE(ol.M_AttributeSetInstance_ID,0) ELSE 0 END=?",trx))
		{
			ps.setInt(1,client);
			ps.setInt(2,warehouse);
			ps.setInt(3,product);
			ps.setInt(4,productASI);
			try(ResultSet rs=ps.executeQuery())
			{
				rs.next();
				// Example: sales lines sum to 3 but the release needs 5, so storage is rebuilt to
				// 5 and the later subtraction reaches 0.
				expected=rs.getBigDecimal(1).max(required);
			}
		}
		catch(SQLException ex)
		{
			throw new AdempiereException("No se pudo calcular la reserva de venta del producto.",ex);
		}
		String storageScope="AD_Client_ID=? AND M_Product_ID=? "
			+"AND COALESCE(M_AttributeSetInstance_ID,0)=? "
			+"AND M_Locator_ID IN (SELECT M_Locator_ID FROM M_Locator WHERE M_Warehouse_ID=?)";
		List<MStorage> rows=new Query(ol.getCtx(),MStorage.Table_Name,
			storageScope+" AND QtyReserved<>0",trx)
			.setParameters(client,product,productASI,warehouse)
			.setOrderBy("M_Locator_ID,M_Storage_ID").list();
		// All access checks run before any write, so a deferral leaves storage unchanged.
		for(MStorage row:rows)
			if(!role.isOrgAccess(row.getAD_Org_ID(),true)
				||!role.isRecordAccess(MStorage.Table_ID,row.get_ID(),false))
				return deferStorageRepair(ol,productASI,"Saldos de reserva protegidos");
		// Picks the default active locator the role can see, or the lowest ID when none is
		// default.
		MLocator locator=(MLocator)new Query(ol.getCtx(),MLocator.Table_Name,
			"AD_Client_ID=? AND M_Warehouse_ID=? AND IsActive='Y'",trx)
			.setParameters(client,warehouse).setApplyAccessFilter(true,true)
			.setOrderBy("IsDefault DESC,M_Locator_ID").first();
		if(locator==null)
			return deferStorageRepair(ol,productASI,"Sin ubicación autorizada para la reconstrucción");
		MStorage destination=MStorage.get(ol.getCtx(),locator.get_ID(),product,productASI,trx);
		// The destination row may not exist yet; in that case only the locator access applies.
		if(destination!=null&&(!role.isOrgAccess(destination.getAD_Org_ID(),true)
			||!role.isRecordAccess(MStorage.Table_ID,destination.get_ID(),false)))
			return deferStorageRepair(ol,productASI,"Ubicación de reserva protegida");
		BigDecimal previous=Env.ZERO;
		// The prior total is kept only for the log entry.
		for(MStorage row:rows)
		{
			previous=previous.add(row.getQtyReserved());
			row.setQtyReserved(Env.ZERO);
			row.saveEx();
		}
		// All rows are zeroed first, so the locator ends with exactly the expected quantity, even
		// if it was among them.
		if(!MStorage.add(ol.getCtx(),warehouse,locator.get_ID(),product,productASI,productASI,
			Env.ZERO,expected,Env.ZERO,trx))
			throw new AdempiereException("No se pudo corregir la reserva de bodega.");
		List<MStorage> repaired=new Query(ol.getCtx(),MStorage.Table_Name,
			storageScope+" AND QtyReserved<>0",trx)
			.setParameters(client,product,productASI,warehouse)
			.setOrderBy("M_Locator_ID,M_Storage_ID").list();
		BigDecimal repairedTotal=Env.ZERO;
		for(MStorage row:repaired)
			repairedTotal=repairedTotal.add(row.getQtyReserved());
		// The total is re-read and compared; any difference aborts the transaction instead of
		// leaving a partial rebuild.
		if(repairedTotal.compareTo(expected)!=0)
			throw new AdempiereException("La reserva corregida no coincide con las líneas de venta.");
		CLogger.getCLogger(SalesReservationService.class).warning(
			"Reserva de bodega reconstruida en transacción documental: "
			+"cliente="+client+", producto="+product+", bodega="+warehouse
			+", ASI="+productASI+", anterior="+previous+", corregida="+expected);
		// Returns the non-zero rows, from which setReserved then subtracts.
		return repaired;
	}

	private static List<MStorage> deferStorageRepair(MOrderLine line,int productASI,
		String reason)
	{
		CLogger.getCLogger(SalesReservationService.class).warning(
			"Diferencia de reserva pendiente de conciliación: cliente="+line.getAD_Client_ID()
			+", línea="+line.get_ID()+", producto="+line.getM_Product_ID()
			+", bodega="+line.getM_Warehouse_ID()+", ASI="+productASI
			+", motivo="+reason);
		// Null tells callers the repair was deferred and storage was left as it was.
		return null;
	}

	/**
	 * Reservations carry an instance only for instance-attribute sets; any other product reserves
	 * under 0.
	 */
	public static int reservationASI(MOrderLine line)
	{
		MProduct product=line.getProduct();
		if(product==null||product.getM_AttributeSet_ID()<=0) return 0;
		MAttributeSet set=MAttributeSet.get(line.getCtx(),product.getM_AttributeSet_ID());
		return set!=null&&set.isInstanceAttribute()?line.getM_AttributeSetInstance_ID():0;
	}
}
