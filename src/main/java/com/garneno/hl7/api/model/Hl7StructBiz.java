/*
 * Holds the values read from one parsed ORU_R01 result message as plain strings. The outer object
 * carries header, patient and order fields, and obxList carries one nested Hl7StructBizObx for
 * each observation. Hl7Utils.analysisModule creates an instance, fills it through the setters and
 * appends observations through getObxList, so the list must stay mutable. Time fields arrive
 * already rewritten as "yyyy-MM-dd HH:mm:ss", while the other fields keep the raw HL7 component
 * text. Fields the parser does not fill stay null.
 */
package com.garneno.hl7.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * HL7 message封装业务实体，用于ORU_R01 消息封装 
 */
public class Hl7StructBiz {

	/**
	 * Set only when MSH-7 is not blank, in "yyyy-MM-dd HH:mm:ss" form, so it stays null for a
	 * blank MSH-7.
	 */
	public String msgCreateTime; //消息创建时间   MSH   7
	/**
	 * Filled from the given-name component of every PID-5 repetition, concatenated with no
	 * separator; it is "" rather than null when PID-5 has no repetitions.
	 */
	public String patientName;  //患者姓名   PID   5
	/**
	 * Same "yyyy-MM-dd HH:mm:ss" form; a date-only source value becomes midnight, so it ends in
	 * 00:00:00.
	 */
	public String patientBirthDatetTime; //出身日期      PID    7
	public String patientSex; //性别   PID      8
	/**
	 * Read from the first order group's OBR only, and stays null when OBR-6 is blank.
	 */
	public String datetTimeRequeste;// 标本提交时间  OBR    6
	public String datetTimeObservation;//标本采集时间  OBR     7
	/**
	 * Only the ID number component (first component) of OBR-32's name is stored.
	 */
	public String principalResultInterpreter;// 主要结果解释者id   OBR 32
	/**
	 * Raw MSH-10 text, copied even when blank.
	 */
	public String messageControlId;
	/**
	 * First component of MSH-11.
	 */
	public String processingIdType;
	/**
	 * First component of MSH-9, kept as given, with no check against the supported types.
	 */
	public String messageType;
	public String triggerEventType;
	/**
	 * Taken from the second component of MSH-3 and set only when that component has text.
	 */
	public String sendingApplicationId;
	
	
   /** message OBX 属性*/
   public static  class Hl7StructBizObx{    
    /**
     * Second component of OBX-3, paired with observationIdentifierId from the first component.
     */
    public String observationIdentifierName;//检验项目名称（3.2）
    public String observationIdentifierId;//检验项目代码（3.1）
    public String nameOfCodingSystem;//编码系统名称（3.3）
    /**
     * Raw OBX-2 text; getValue in Hl7Utils picks its output from the runtime type of OBX-5, not
     * from this value.
     */
    public String valueType; // 数据类型（2）
    /**
     * Built from the first OBX-5 repetition only; it stays null when OBX-5 is empty, and it is ""
     * when the content is a composite with no ST component.
     */
    public String observationDataValue;//数据检验结果（5）
    /**
     * Only the identifier (first) component of OBX-6.
     */
    public String observationDataUnits; // 结果单位名称（6）
    public String observationDataReferencesRange;// 参考范围（7）
    /**
     * Holds at most the first two OBX-8 repetitions joined by "~"; for example, flags X and Y give
     * "X~Y", and a single flag N gives "N".
     */
    public String observationDataAbnormalFlag;// 异常标识（8）
    public String observationDataResultStatus;// 检验结果状态（11）
     public String getValueType() {
		return valueType;
	}
	public void setValueType(String valueType) {
		this.valueType = valueType;
	}
	public String getObservationIdentifierId() {
		return observationIdentifierId;
	}
	public void setObservationIdentifierId(String observationIdentifierId) {
		this.observationIdentifierId = observationIdentifierId;
	}
	public String getObservationIdentifierName() {
		return observationIdentifierName;
	}
	public void setObservationIdentifierName(String observationIdentifierName) {
		this.observationIdentifierName = observationIdentifierName;
	}
	public String getNameOfCodingSystem() {
		return nameOfCodingSystem;
	}
	public void setNameOfCodingSystem(String nameOfCodingSystem) {
		this.nameOfCodingSystem = nameOfCodingSystem;
	}
	public String getObservationDataValue() {
		return observationDataValue;
	}
	public void setObservationDataValue(String observationDataValue) {
		this.observationDataValue = observationDataValue;
	}
	public String getObservationDataUnits() {
		return observationDataUnits;
	}
	public void setObservationDataUnits(String observationDataUnits) {
		this.observationDataUnits = observationDataUnits;
	}
	public String getObservationDataReferencesRange() {
		return observationDataReferencesRange;
	}
	public void setObservationDataReferencesRange(
			String observationDataReferencesRange) {
		this.observationDataReferencesRange = observationDataReferencesRange;
	}
	public String getObservationDataAbnormalFlag() {
		return observationDataAbnormalFlag;
	}
	public void setObservationDataAbnormalFlag(String observationDataAbnormalFlag) {
		this.observationDataAbnormalFlag = observationDataAbnormalFlag;
	}
	public String getObservationDataResultStatus() {
		return observationDataResultStatus;
	}
	public void setObservationDataResultStatus(String observationDataResultStatus) {
		this.observationDataResultStatus = observationDataResultStatus;
	}
	@Override
	public String toString() {
		// Lists every field of one observation; Hl7StructBiz.toString embeds this output through
		// obxList.
		return "Hl7StructBizObx [observationIdentifierName=" + observationIdentifierName
				+ ", observationIdentifierId=" + observationIdentifierId + ", nameOfCodingSystem="
				+ nameOfCodingSystem + ", valueType=" + valueType + ", observationDataValue="
				+ observationDataValue + ", observationDataUnits=" + observationDataUnits
				+ ", observationDataReferencesRange=" + observationDataReferencesRange
				+ ", observationDataAbnormalFlag=" + observationDataAbnormalFlag
				+ ", observationDataResultStatus=" + observationDataResultStatus + "]";
	}
     
	 
}
   /**
    * Starts as an empty list, so the parser can append without a null check; entries follow the
    * order of OBX segments across all order groups.
    */
   public List<Hl7StructBizObx>  obxList = new ArrayList<Hl7StructBiz.Hl7StructBizObx>();
	
	/**
	 * @return the obxList
	 */
	public List<Hl7StructBizObx> getObxList() {
		// Returns the held list itself; Hl7Utils adds observations through this getter, so changes
		// made through it change this object.
		return obxList;
	}
	/**
	 * @param obxList the obxList to set
	 */
	public void setObxList(List<Hl7StructBizObx> obxList) {
		// Replaces the list; the parser later calls add on it, so a list passed here must accept
		// additions.
		this.obxList = obxList;
	}
	public String getPatientName() {
		return patientName;
	}
	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}
	public String getPatientBirthDatetTime() {
		return patientBirthDatetTime;
	}
	public void setPatientBirthDatetTime(String patientBirthDatetTime) {
		this.patientBirthDatetTime = patientBirthDatetTime;
	}
	public String getPatientSex() {
		return patientSex;
	}
	public void setPatientSex(String patientSex) {
		this.patientSex = patientSex;
	}
	public String getDatetTimeRequeste() {
		return datetTimeRequeste;
	}
	public void setDatetTimeRequeste(String datetTimeRequeste) {
		this.datetTimeRequeste = datetTimeRequeste;
	}
	public String getDatetTimeObservation() {
		return datetTimeObservation;
	}
	public void setDatetTimeObservation(String datetTimeObservation) {
		this.datetTimeObservation = datetTimeObservation;
	}
	public String getPrincipalResultInterpreter() {
		return principalResultInterpreter;
	}
	public void setPrincipalResultInterpreter(String principalResultInterpreter) {
		this.principalResultInterpreter = principalResultInterpreter;
	}
	public String getMessageControlId() {
		return messageControlId;
	}
	public void setMessageControlId(String messageControlId) {
		this.messageControlId = messageControlId;
	}
	public String getProcessingIdType() {
		return processingIdType;
	}
	public void setProcessingIdType(String processingIdType) {
		this.processingIdType = processingIdType;
	}
	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	public String getTriggerEventType() {
		return triggerEventType;
	}
	public void setTriggerEventType(String triggerEventType) {
		this.triggerEventType = triggerEventType;
	}
	public String getMsgCreateTime() {
		return msgCreateTime;
	}
	public void setMsgCreateTime(String msgCreateTime) {
		this.msgCreateTime = msgCreateTime;
	}
	public String getSendingApplicationId() {
		return sendingApplicationId;
	}
	public void setSendingApplicationId(String sendingApplicationId) {
		this.sendingApplicationId = sendingApplicationId;
	}
	@Override
	public String toString() {
		// Includes obxList, which prints each observation through its own toString.
		return "Hl7StructBiz [msgCreateTime=" + msgCreateTime + ", patientName=" + patientName
				+ ", patientBirthDatetTime=" + patientBirthDatetTime + ", patientSex=" + patientSex
				+ ", datetTimeRequeste=" + datetTimeRequeste + ", datetTimeObservation="
				+ datetTimeObservation + ", principalResultInterpreter=" + principalResultInterpreter
				+ ", messageControlId=" + messageControlId + ", processingIdType=" + processingIdType
				+ ", messageType=" + messageType + ", triggerEventType=" + triggerEventType
				+ ", sendingApplicationId=" + sendingApplicationId + ", obxList=" + obxList + "]";
	}
	
}
