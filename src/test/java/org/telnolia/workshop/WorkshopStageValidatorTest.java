/*
 * Checks the rules that model validation enforces when AJ_WorkshopStage rows are saved. Reception
 * (R) must be the first stage, and stale copies are refused. The reception code and codes used by
 * orders keep their value, and a stage's owner must be an active operator. Every row is saved as a
 * generic PO in a transaction opened before each test and rolled back after it, so stages never
 * carry from one test to the next. order lists the client's active stage codes sorted by SeqNo.
 */
package org.telnolia.workshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

/** Stage saves go through the host's ModelValidationEngine; each test rolls its transaction back. */
class WorkshopStageValidatorTest extends HostTestBase {
	private Trx trx;

	@BeforeEach
	void open() {
		// The true argument creates the transaction under a fresh name.
		trx = Trx.get(Trx.createTrxName("WorkshopStage"), true);
	}

	@AfterEach
	void close() {
		trx.rollback();
		trx.close();
	}

	private PO load(int id) {
		// ID 0 gives a new, unsaved row; any other ID loads that row inside the test transaction.
		return MTable.get(Env.getCtx(), "AJ_WorkshopStage").getPO(id, trx.getTrxName());
	}

	private PO stage(String value, String name, int seqNo) {
		PO stage = load(0);
		stage.setAD_Org_ID(0);
		stage.set_ValueOfColumn("Value", value);
		stage.set_ValueOfColumn("Name", name);
		stage.set_ValueOfColumn("SeqNo", seqNo);
		stage.saveEx();
		return stage;
	}

	private static String refusal(PO stage) {
		// Returns the message of the exception that saveEx must throw; the test fails if the save
		// goes through.
		return assertThrows(AdempiereException.class, stage::saveEx).getMessage();
	}

	private String order() {
		// For example "R,LAV,W,L" for sequences 10, 20, 50 and 100.
		return DB.getSQLValueStringEx(trx.getTrxName(), "SELECT string_agg(Value, ',' ORDER BY SeqNo) FROM AJ_WorkshopStage "
				+ "WHERE AD_Client_ID=? AND IsActive='Y'", CLIENT);
	}

	@Test
	void stagesAreSavedAndReorderedBetweenReceptionAndFinishedButNotBeforeReception() {
		stage("R", "Recepción", 10);
		PO working = stage("W", "En proceso", 20);
		stage("L", "Terminado", 100);
		PO washing = stage("LAV", "Lavado", 30);
		// Moving W to 50 and LAV to 20 is accepted because both stay between R at 10 and L at 100.
		working.set_ValueOfColumn("SeqNo", 50);
		working.saveEx();
		washing.set_ValueOfColumn("SeqNo", 20);
		washing.saveEx();
		assertEquals("R,LAV,W,L", order());

		PO early = load(0);
		early.setAD_Org_ID(0);
		early.set_ValueOfColumn("Value", "PRE");
		early.set_ValueOfColumn("Name", "Previa");
		// SeqNo 5 would put this stage before R at 10.
		early.set_ValueOfColumn("SeqNo", 5);
		assertTrue(refusal(early).contains("Recepción (R) debe ser la primera etapa"));
		assertEquals("R,LAV,W,L", order());
	}

	@Test
	void aChangeMadeOnAStaleCopyIsRefused() {
		stage("R", "Recepción", 10);
		int id = stage("PIN", "Pintura", 40).get_ID();
		stage("L", "Terminado", 100);
		// Two copies of the same row; once theirs is saved, mine is stale, and its save is refused
		// while theirs' name stays.
		PO mine = load(id), theirs = load(id);
		theirs.set_ValueOfColumn("Name", "Pintura y secado");
		theirs.saveEx();
		mine.set_ValueOfColumn("SeqNo", 30);
		assertTrue(refusal(mine).contains("cambió mientras la editabas"));
		assertEquals("Pintura y secado", DB.getSQLValueStringEx(trx.getTrxName(),
				"SELECT Name FROM AJ_WorkshopStage WHERE AJ_WorkshopStage_ID=?", id));
	}

	@Test
	void mandatoryAndUsedCodesKeepTheirIdentity() {
		PO reception = stage("R", "Recepción", 10);
		PO painting = stage("PIN", "Pintura", 40);
		stage("L", "Terminado", 100);
		reception.set_ValueOfColumn("Value", "REC");
		assertTrue(refusal(reception).contains("etapas obligatorias"));
		// The value is put back first so the next refusal comes from the deactivation alone.
		reception.set_ValueOfColumn("Value", "R");
		reception.setIsActive(false);
		assertTrue(refusal(reception).contains("etapas obligatorias"));

		// Even an inactive order whose status is PIN ties the code PIN to that stage.
		PO order = MTable.get(Env.getCtx(), "AJ_WorkshopOrder").getPO(0, trx.getTrxName());
		order.set_ValueOfColumn("WorkshopStatus", "PIN");
		order.setIsActive(false);
		order.saveEx();
		painting.set_ValueOfColumn("Value", "PNT");
		assertTrue(refusal(painting).contains("órdenes asociadas"));
		painting.set_ValueOfColumn("Value", "PIN");
		// Deactivating the stage while its code is kept is accepted.
		painting.setIsActive(false);
		painting.saveEx();
	}

	@Test
	void theOwnerMustBeAnActiveOperatorAndInProcessHasNone() {
		stage("R", "Recepción", 10);
		stage("L", "Terminado", 100);
		PO working = stage("W", "En proceso", 20);
		// The W (in process) stage refuses any owner.
		working.set_ValueOfColumn("AD_User_ID", USER);
		assertTrue(refusal(working).contains("deja vacío el responsable"));

		PO clerk = MTable.get(Env.getCtx(), "AD_User").getPO(0, trx.getTrxName());
		clerk.set_ValueOfColumn("Name", "Administrativo");
		clerk.saveEx();
		PO cutting = stage("COR", "Corte", 30);
		cutting.set_ValueOfColumn("AD_User_ID", clerk.get_ID());
		assertTrue(refusal(cutting).contains("operario activo"));
		// Once the same user has Type OPE, the stage that was refused saves.
		clerk.set_ValueOfColumn("Type", "OPE");
		clerk.saveEx();
		cutting.saveEx();
	}
}
