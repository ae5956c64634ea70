/*
 * Checks how the generated document bindings apply their schema rules. It covers how setters
 * normalize whitespace before checking a value, and that a refused value leaves the earlier one in
 * place. It also covers the limits on text length, numbers, dates and repeated elements, and that
 * clone copies the parts that can change. Each test builds its own objects, so the tests share no
 * state.
 */
package TelraNia.SiiDte;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import com.liquid_technologies.ltxmllib12.DateTime;
import com.liquid_technologies.ltxmllib12.DateTimeType;
import com.liquid_technologies.ltxmllib12.exceptions.LtException;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidStateException;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidValueException;

class SiiDteBindingTest {

	@Test
	void whitespaceIsCollapsedOrPreservedBeforeTheCheck() throws Exception {
		// Surrounding whitespace is collapsed before the value is checked, so the padded text
		// still gives the same constant, while a space inside the value makes it invalid.
		assertSame(DTEType.n39, DTEType.fromString(" \t39\n "));
		assertThrows(LtInvalidValueException.class, () -> DTEType.fromString("3 9"));
		// A value outside an enumeration throws instead of falling back to some constant.
		assertThrows(LtInvalidValueException.class, () -> DscRcgGlobal_TpoValor.fromString("Percent"));
		assertThrows(LtInvalidValueException.class, () -> Detalle_ItemEspectaculo.fromString("1"));

		DocPersonalizado doc = new DocPersonalizado();
		// DteID collapses its whitespace: each run becomes one space and the ends are trimmed
		// before the value is stored.
		doc.setDteID("  A \t\n 1 ");
		assertEquals("A 1", doc.getDteID());
		// Patente keeps its spaces, and they count toward its 8 characters.
		Transporte t = new Transporte();
		t.setPatente("AB1234 ");
		assertThrows(LtInvalidValueException.class, () -> t.setPatente(" AB12345 "));
		assertEquals("AB1234 ", t.getPatente());
	}

	@Test
	void restrictedSettersRejectBadValuesAndKeepTheOldOne() throws Exception {
		Transporte t = new Transporte();
		t.setRUTTrans("12345678-K");
		// The check is exact, so a lowercase check letter is refused and the uppercase value set
		// before stays.
		assertThrows(LtInvalidValueException.class, () -> t.setRUTTrans("12345678-k"));
		assertEquals("12345678-K", t.getRUTTrans());
		// A date below the facet's lower bound is refused, and since nothing was set before, the
		// field stays invalid until the next day is accepted.
		assertThrows(LtInvalidValueException.class, () -> t.setFchSalida(new DateTime(DateTimeType.date, "2003-03-31")));
		assertFalse(t.isValidFchSalida());
		t.setFchSalida(new DateTime(DateTimeType.date, "2003-04-01"));
		// setValid* resets the value without the setter's check, so neither "" nor the empty date throws.
		Transporte empty = new Transporte();
		empty.setValidRUTTrans(true);
		assertEquals("", empty.getRUTTrans());
		t.setValidFchSalida(false);
		assertFalse(t.isValidFchSalida());

		ManejoMadera m = new ManejoMadera();
		// Zero falls outside the range allowed for ComunaRolOrigen.
		assertThrows(LtInvalidValueException.class, () -> m.setComunaRolOrigen(BigInteger.ZERO));
		// CodPlanConaf accepts at most 40 characters; 41 throws.
		m.setCodPlanConaf("x".repeat(40));
		assertThrows(LtInvalidValueException.class, () -> m.setCodPlanConaf("x".repeat(41)));

		Documento d = new Documento();
		// A timestamp above the upper bound is refused.
		assertThrows(LtInvalidValueException.class,
				() -> d.setTmstFirma(new DateTime(DateTimeType.dateTime, "2051-01-01T00:00:00")));
		// A date is taken as midnight of that day.
		d.setTmstFirma(new DateTime(DateTimeType.date, "2010-01-01"));
		assertEquals("2010-01-01T00:00:00", d.getTmstFirma().toString());
		// A required child cannot be set to null.
		assertThrows(LtException.class, () -> d.setEncabezado(null));
		// Detalle holds at most 60 items; adding a 61st throws an invalid-state exception rather
		// than a value error.
		for (int i = 0; i < 60; i++)
			d.getDetalle().add(new Detalle());
		assertThrows(LtInvalidStateException.class, () -> d.getDetalle().add(new Detalle()));
	}

	@Test
	void cloneSharesNothingThatCanChange() throws Exception {
		Documento d = new Documento();
		d.getDetalle().add(new Detalle());
		d.setTmstFirma(new DateTime(DateTimeType.dateTime, "2021-03-02T10:00:00"));
		// The copy must hold its own Detalle collection and its own DateTime, so growing or
		// resetting them leaves the original as it was.
		Documento copy = (Documento) d.clone();
		copy.getDetalle().add(new Detalle());
		copy.setTmstFirma(new DateTime(DateTimeType.dateTime, "2022-01-01T00:00:00"));
		assertEquals(1, d.getDetalle().count());
		assertEquals("2021-03-02T10:00:00", d.getTmstFirma().toString());

		Transporte t = new Transporte();
		t.setFchSalida(new DateTime(DateTimeType.date, "2021-03-02"));
		// The same holds for a date-only DateTime on Transporte.
		Transporte tc = (Transporte) t.clone();
		tc.setFchSalida(new DateTime(DateTimeType.date, "2021-03-14"));
		assertEquals("2021-03-02", t.getFchSalida().toString());
		assertEquals("2021-03-14", tc.getFchSalida().toString());
	}
}
