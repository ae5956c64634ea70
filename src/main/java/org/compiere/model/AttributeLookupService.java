package org.compiere.model;

import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.Env;

/**
 * Writes record references into reference-type (R) attributes of attribute set instances. An
 * identity attribute is the reference attribute that plays a role (M_Attribute.AJ_IdentityRole,
 * for example AUTHOR) and points at business partners through its lookup reference.
 */
public final class AttributeLookupService {

	private AttributeLookupService() {
	}

	/** Sets the partner of the role's identity attribute on the instance and refreshes its description. */
	public static void assignIdentityPartner(Properties ctx, int asiId, String identityRole, int partnerId,
			String trx) {
		if (trx == null || trx.trim().isEmpty())
			throw new AdempiereException("La asignación de identidad requiere una transacción.");
		MAttributeSetInstance asi = new MAttributeSetInstance(ctx, asiId, trx);
		if (asi.get_ID() <= 0 || asi.getAD_Client_ID() != Env.getAD_Client_ID(ctx) || asi.getM_AttributeSet_ID() <= 0)
			throw new AdempiereException("La instancia de atributos no pertenece a la compañía actual.");
		MBPartner partner = new MBPartner(ctx, partnerId, trx);
		if (partner.get_ID() <= 0 || !partner.isActive()
				|| (partner.getAD_Client_ID() != 0 && partner.getAD_Client_ID() != asi.getAD_Client_ID()))
			throw new AdempiereException("El socio de negocio no está disponible.");
		List<MAttribute> attributes = new Query(ctx, MAttribute.Table_Name,
				"AttributeValueType='R' AND AJ_IdentityRole=? AND IsActive='Y' AND AD_Client_ID IN (0,?)"
						+ " AND EXISTS (SELECT 1 FROM adempiere.M_AttributeUse u WHERE u.M_Attribute_ID=M_Attribute.M_Attribute_ID"
						+ " AND u.M_AttributeSet_ID=? AND u.IsActive='Y')"
						+ " AND EXISTS (SELECT 1 FROM adempiere.AD_Ref_Table r WHERE r.AD_Reference_ID=M_Attribute.AJ_LookupReference_ID"
						+ " AND r.AD_Table_ID=?)", trx)
				.setParameters(identityRole, asi.getAD_Client_ID(), asi.getM_AttributeSet_ID(), MBPartner.Table_ID)
				.list();
		// Exactly one attribute may play the role, so the partner never lands on an arbitrary one.
		if (attributes.size() != 1)
			throw new AdempiereException("El conjunto de atributos debe tener un único atributo de identidad "
					+ identityRole + " que referencie socios de negocio.");
		MAttribute attribute = attributes.get(0);
		// From now on the lookup validator refuses deleting the partner while the instance points at it.
		AttributeLookupValidator.registerAttribute(attribute);
		MAttributeInstance instance = attribute.getMAttributeInstance(asiId);
		if (instance == null)
			instance = new MAttributeInstance(ctx, attribute.get_ID(), asiId, partner.getName(), trx);
		else
			instance.setValue(partner.getName());
		instance.set_ValueOfColumn("AJ_ReferenceRecord_ID", Integer.valueOf(partnerId));
		instance.saveEx();
		asi.setDescription();
		asi.saveEx();
	}
}
