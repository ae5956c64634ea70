package org.telnolia.ai.integration.ollama;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.telnolia.ai.ilwa.IlwaKnowledge;
import org.compiere.util.DB;

/**
 * Knowledge for Pía's prompts: the Ilwa instructions of the published training guides whose source
 * digest is intact, ranked by closeness to the query with the active embedding model of the
 * catalog.
 */
public final class AIRagService {
	/** Instructions handed to the model at most. */
	private static final int MAX_PASSAGES = 3;
	/** Instructions compared at most. */
	private static final int MAX_CANDIDATES = 200;

	/**
	 * One line per chosen instruction, "Guide — step: instruction", or "" when there is no active
	 * embedding model or no valid guide.
	 */
	public String buildRagContext(String query, Properties ctx, OllamaChatService ollama) throws Exception {
		OllamaModelCatalog.ModelEntry embedder = null;
		for (OllamaModelCatalog.ModelEntry entry : new OllamaModelCatalog().list(ctx, true))
			if (!entry.isChatCapable() && embedder == null)
				embedder = entry;
		List<String> passages = passages();
		if (embedder == null || passages.isEmpty() || query == null || query.isBlank())
			return "";
		List<String> texts = new ArrayList<>(passages);
		texts.add(0, query);
		List<double[]> vectors = ollama.embed(embedder.getEndpoint(), embedder.getTechnicalName(), texts);
		return IntStream.range(0, passages.size()).boxed()
				.sorted(Comparator.comparingDouble(i -> -cosine(vectors.get(0), vectors.get(i + 1))))
				.limit(MAX_PASSAGES).map(i -> passages.get(i) + "\n").collect(Collectors.joining());
	}

	/** Ilwa instructions of the newest published Ilwa-ready guides whose stored digest still matches. */
	private static List<String> passages() throws Exception {
		List<String> result = new ArrayList<>();
		String sql = "SELECT g.AJ_AI_TrainingGuide_ID,g.IlwaSourceHash,g.Name,COALESCE(NULLIF(s.StepTitle,''),s.Value),"
				+ "s.IlwaInstruction FROM adempiere.AJ_AI_TrainingGuide g JOIN adempiere.AJ_AI_TrainingStep s"
				+ " ON s.AJ_AI_TrainingGuide_ID=g.AJ_AI_TrainingGuide_ID AND s.IsActive='Y'"
				+ " AND COALESCE(s.IlwaInstruction,'')<>''"
				+ " WHERE g.AD_Client_ID=0 AND g.IsActive='Y' AND g.IsPublished='Y' AND g.IlwaReady='Y'"
				+ " AND NOT EXISTS (SELECT 1 FROM adempiere.AJ_AI_TrainingGuide newer WHERE newer.AD_Client_ID=0"
				+ " AND newer.IsActive='Y' AND newer.IsPublished='Y' AND newer.IlwaReady='Y' AND newer.Value=g.Value"
				+ " AND newer.VersionNo>g.VersionNo)"
				+ " ORDER BY g.AJ_AI_TrainingGuide_ID,s.SeqNo,s.AJ_AI_TrainingStep_ID FETCH FIRST " + MAX_CANDIDATES
				+ " ROWS ONLY";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			try (ResultSet rows = statement.executeQuery()) {
				int checked = -1;
				boolean valid = false;
				while (rows.next()) {
					if (rows.getInt(1) != checked) {
						checked = rows.getInt(1);
						String computed = IlwaKnowledge.sourceHash(checked);
						valid = computed != null && computed.equals(rows.getString(2));
					}
					if (valid)
						result.add(rows.getString(3) + " — " + rows.getString(4) + ": " + rows.getString(5).trim());
				}
			}
		}
		return result;
	}

	private static double cosine(double[] a, double[] b) {
		double dot = 0, left = 0, right = 0;
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			dot += a[i] * b[i];
			left += a[i] * a[i];
			right += b[i] * b[i];
		}
		return left == 0 || right == 0 ? 0 : dot / Math.sqrt(left * right);
	}
}
