/*
 * JUnit tests for Hl7Utils. convert turns raw HL7 v2.3.1 text into an Hl7StructBiz, copying MSH,
 * PID, OBR and OBX fields and rewriting timestamps as "yyyy-MM-dd HH:mm:ss". parserMessage returns
 * a HAPI message object, and analysisModule maps an already parsed message. main prints a sample
 * conversion. Two fixed message constants feed most of the cases.
 */
package com.garneno.hl7.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.v231.message.ORU_R01;

import com.garneno.hl7.api.model.Hl7StructBiz;
import com.garneno.hl7.api.model.Hl7StructBiz.Hl7StructBizObx;

public class Hl7UtilsTest {

	/**
	 * Segments end with \r, as HL7 requires. MSH-3 has two components, and only the second (APP01)
	 * is expected back. PID-5 repeats with ~. The first OBX fills units, range and flags, while
	 * the second leaves them empty.
	 */
	private static final String ORU = "MSH|^~\\&|LIS^APP01|LAB|||20240102030405||ORU^R01|MSG001|P|2.3.1\r"
			+ "PID|1||123||Doe^John~Roe^Jane||19800515120000|F\r"
			+ "OBR|1||ste5|00001^Count^99MRC||20240101080000|20240101090000"
			+ "|||||||||||||||||||||||||DR01\r"
			+ "OBX|1|NM|6690-2^WBC^LN||12.5|10*9/L|4.00-10.00|H~A|||F\r"
			+ "OBX|2|CE|883-9^ABO Group^LN||A1^Group A^L||||||P\r";

	/**
	 * This ADT message has no OBR or OBX segments and uses processing ID T, so it checks the
	 * mapping of a message that is not ORU.
	 */
	private static final String ADT = "MSH|^~\\&|HIS^APP02|WARD|||20240102030405||ADT^A01|MSG002|T|2.3.1\r"
			+ "PID|1||123||Doe^John||19800515120000|F\r";

	@Test
	public void testConvertOruR01() {
		Hl7StructBiz biz = Hl7Utils.convert(ORU);
		assertEquals("APP01", biz.getSendingApplicationId());
		// MSH-7 "20240102030405" becomes "2024-01-02 03:04:05".
		assertEquals("2024-01-02 03:04:05", biz.getMsgCreateTime());
		assertEquals("ORU", biz.getMessageType());
		assertEquals("R01", biz.getTriggerEventType());
		assertEquals("MSG001", biz.getMessageControlId());
		assertEquals("P", biz.getProcessingIdType());
		// The given-name component of each PID-5 repetition is joined: John + Jane gives
		// "JohnJane", and the family names are dropped.
		assertEquals("JohnJane", biz.getPatientName());
		assertEquals("1980-05-15 12:00:00", biz.getPatientBirthDatetTime());
		assertEquals("F", biz.getPatientSex());
		assertEquals("2024-01-01 08:00:00", biz.getDatetTimeRequeste());
		assertEquals("2024-01-01 09:00:00", biz.getDatetTimeObservation());
		assertEquals("DR01", biz.getPrincipalResultInterpreter());
		assertEquals(2, biz.getObxList().size());

		Hl7StructBizObx wbc = biz.getObxList().get(0);
		assertEquals("NM", wbc.getValueType());
		assertEquals("12.5", wbc.getObservationDataValue());
		assertEquals("6690-2", wbc.getObservationIdentifierId());
		assertEquals("WBC", wbc.getObservationIdentifierName());
		assertEquals("LN", wbc.getNameOfCodingSystem());
		assertEquals("10*9/L", wbc.getObservationDataUnits());
		assertEquals("4.00-10.00", wbc.getObservationDataReferencesRange());
		// The repetition separator survives unchanged in the abnormal-flag value.
		assertEquals("H~A", wbc.getObservationDataAbnormalFlag());
		assertEquals("F", wbc.getObservationDataResultStatus());

		Hl7StructBizObx abo = biz.getObxList().get(1);
		assertEquals("CE", abo.getValueType());
		// For a CE value only the first component, A1, is kept.
		assertEquals("A1", abo.getObservationDataValue());
		assertEquals("883-9", abo.getObservationIdentifierId());
		assertEquals("ABO Group", abo.getObservationIdentifierName());
		assertEquals("LN", abo.getNameOfCodingSystem());
		// Empty OBX fields map to null, not to an empty string.
		assertNull(abo.getObservationDataUnits());
		assertNull(abo.getObservationDataReferencesRange());
		assertNull(abo.getObservationDataAbnormalFlag());
		assertEquals("P", abo.getObservationDataResultStatus());

		// PID-7 to day precision, and a second order group with its own OBX
		biz = Hl7Utils.convert(ORU.replace("19800515120000", "19800515")
				+ "OBR|2||ste6|00002^Chem^99MRC\rOBX|1|NM|2345-7^GLU^LN||5.1|mmol/L||N|||F\r");
		// A date-only PID-7 "19800515" is padded to midnight.
		assertEquals("1980-05-15 00:00:00", biz.getPatientBirthDatetTime());
		// OBX segments from both order groups are flattened into one list in message order.
		assertEquals(3, biz.getObxList().size());
		assertEquals("GLU", biz.getObxList().get(2).getObservationIdentifierName());
	}

	@Test
	public void testParserMessage() throws Exception {
		assertTrue(Hl7Utils.parserMessage(ORU) instanceof ORU_R01);
		try {
			Hl7Utils.parserMessage("this is not HL7");
			fail("expected an exception");
		} catch (Exception e) {
			// The message is trimmed before comparison, and the cause must be HAPI's HL7Exception.
			assertEquals("Error parsing HL7 message", e.getMessage().trim());
			assertTrue(e.getCause() instanceof HL7Exception);
		}
	}

	@Test
	public void testMain() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured to read what main prints. The original stream is restored in
		// finally so later tests still print normally.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Hl7Utils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		assertTrue(text, text.contains("patientName=Sample"));
		assertTrue(text, text.contains("observationIdentifierName=WBC"));
		assertTrue(text, text.contains("observationDataValue=6.58"));
		assertTrue(text, text.contains("MSH|^~\\&||Mindray|||20111124091140||ORU^R01"));
	}

	@Test
	public void testConvertGivesNullOnBadInput() {
		// convert returns null instead of throwing. That includes an MSH-7 written in a non-HL7
		// date format.
		assertNull(Hl7Utils.convert(""));
		assertNull(Hl7Utils.convert("this is not HL7"));
		assertNull(Hl7Utils.convert(ORU.replace("20240102030405", "2024-01-02")));
	}

	@Test
	public void testAnalysisModuleOfOtherTypeAndNull() throws Exception {
		Hl7StructBiz biz = Hl7Utils.analysisModule(Hl7Utils.parserMessage(ADT));
		assertEquals("APP02", biz.getSendingApplicationId());
		assertEquals("2024-01-02 03:04:05", biz.getMsgCreateTime());
		assertEquals("ADT", biz.getMessageType());
		assertEquals("A01", biz.getTriggerEventType());
		assertEquals("MSG002", biz.getMessageControlId());
		assertEquals("T", biz.getProcessingIdType());
		// PID is present in ADT, yet the name stays null, so patient fields are only filled for
		// ORU messages.
		assertNull(biz.getPatientName());
		assertTrue(biz.getObxList().isEmpty());

		// A null message yields null.
		assertNull(Hl7Utils.analysisModule(null));
	}
}
