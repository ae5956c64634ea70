package org.compiere.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Outcome of a document generation run from a selection, per selected order: the documents that
 * took its lines, and what was left pending with its reason. The generation dialog reads it from
 * the process info's serializable object.
 */
public class DocumentGenerationResult implements Serializable {
	private static final long serialVersionUID = 1L;

	/** A generated or reused document. */
	private static final class Document implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String status, message;
		private final boolean reused, processed, generated;

		private Document(String status, boolean reused, boolean processed, boolean generated, String message) {
			this.status = status;
			this.reused = reused;
			this.processed = processed;
			this.generated = generated;
			this.message = message;
		}
	}

	/** What happened to one selected order. */
	private static final class Order implements Serializable {
		private static final long serialVersionUID = 1L;
		private boolean visited;
		private final Set<Integer> documents = new LinkedHashSet<>();
		private final List<String> pending = new ArrayList<>();
	}

	private final Map<Integer, Order> orders = new LinkedHashMap<>();
	private final Map<Integer, Document> documents = new LinkedHashMap<>();

	private Order order(int orderId) {
		return orders.computeIfAbsent(orderId, id -> new Order());
	}

	/** The order was read for the run. */
	public void visitOrder(int orderId) {
		order(orderId).visited = true;
	}

	/** A line of the order went to the document. */
	public void recordLine(int documentId, int orderId) {
		order(orderId).documents.add(documentId);
	}

	/** The document's state once its document action ran. */
	public void document(int documentId, String docStatus, boolean reused, boolean processed, boolean generated,
			String message) {
		documents.put(documentId, new Document(docStatus, reused, processed, generated, message));
	}

	public boolean hasLines(int orderId) {
		Order order = orders.get(orderId);
		return order != null && !order.documents.isEmpty();
	}

	public boolean hasPending(int orderId) {
		Order order = orders.get(orderId);
		return order != null && !order.pending.isEmpty();
	}

	/** Something of the order was not generated: the reason, and the document it concerns (0: none). */
	public void pending(int orderId, String reason, int documentId) {
		order(orderId).pending.add(documentId > 0 ? reason + " (" + documentId + ")" : reason);
	}

	/**
	 * Closes the run on its selection: a selected order that was never read, and an order whose
	 * document did not reach the requested state, are left pending.
	 */
	public void finishSelection(List<Integer> selectionKeys) {
		if (selectionKeys != null)
			for (int orderId : selectionKeys)
				if (!order(orderId).visited)
					pending(orderId, "La nota de venta seleccionada no fue leída.", 0);
		for (Map.Entry<Integer, Order> order : orders.entrySet())
			for (int documentId : order.getValue().documents) {
				Document document = documents.get(documentId);
				if (document != null && !document.generated)
					pending(order.getKey(), document.message != null ? document.message
							: "El documento quedó en estado " + document.status + ".", documentId);
			}
	}
}
