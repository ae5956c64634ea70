/*
 * Holds the read-only data of one catalog entry, linked to its parent by ID, with its ordering,
 * guide link, publication flag and topics.
 */
package org.telnolia.ai.training;

import java.util.List;

/** One browsable category or training scene. */
public final class TrainingCatalogNode {
	public final int id;
	/**
	 * Nullable, so a node without a parent can carry null.
	 */
	public final Integer parentId;
	public final String nodeType;
	public final String value;
	public final String name;
	public final String description;
	public final int seqNo;
	public final int guideId;
	public final boolean published;
	public final List<String> topics;

	public TrainingCatalogNode(int id, Integer parentId, String nodeType, String value, String name,
			String description, int seqNo, int guideId) {
		// Public callers get a node with no topics that counts as published.
		this(id, parentId, nodeType, value, name, description, seqNo, guideId, List.of(), true);
	}

	TrainingCatalogNode(int id, Integer parentId, String nodeType, String value, String name,
			String description, int seqNo, int guideId, List<String> topics, boolean published) {
		this.id = id;
		this.parentId = parentId;
		this.nodeType = nodeType;
		this.value = value;
		this.name = name;
		this.description = description;
		this.seqNo = seqNo;
		this.guideId = guideId;
		this.published = published;
		this.topics = List.copyOf(topics);
	}

	/**
	 * A node offers a guide only when published and linked to a positive guide ID.
	 */
	public boolean hasGuide() {
		return published && guideId > 0;
	}
}
