/*
 * Turns HL7 v2 pipe-delimited text into an Hl7StructBiz, reading it through the v2.3.1 model
 * classes. convert sends the text through the shared PipeParser in parserMessage, then
 * analysisModule copies MSH fields for each supported message. Only when the parsed message is an
 * ORU_R01 does it also copy PID fields, the first OBR and every OBX. Timestamps pass through
 * parseTime and are rewritten as "yyyy-MM-dd HH:mm:ss", and each OBX-5 value is reduced to a
 * string by getValue. convert catches any exception, logs it and returns null, while parserMessage
 * and analysisModule pass exceptions to their caller.
 */
package com.garneno.hl7.api.utils;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.llp.MinLowerLayerProtocol;
import ca.uhn.hl7v2.model.AbstractComposite;
import ca.uhn.hl7v2.model.AbstractPrimitive;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Type;
import ca.uhn.hl7v2.model.Varies;
import ca.uhn.hl7v2.model.composite.AbstractPersonNameComposite;
import ca.uhn.hl7v2.model.v231.datatype.ID;
import ca.uhn.hl7v2.model.v231.datatype.ST;
import ca.uhn.hl7v2.model.v231.datatype.XPN;
import ca.uhn.hl7v2.model.v231.group.ORU_R01_OBXNTE;
import ca.uhn.hl7v2.model.v231.group.ORU_R01_ORCOBRNTEOBXNTECTI;
import ca.uhn.hl7v2.model.v231.message.ORU_R01;
import ca.uhn.hl7v2.model.v231.segment.MSH;
import ca.uhn.hl7v2.model.v231.segment.OBR;
import ca.uhn.hl7v2.model.v231.segment.PID;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.validation.builder.support.NoValidationBuilder;

import com.garneno.hl7.api.model.Hl7StructBiz;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hl7Utils {
    private static Logger log = LoggerFactory.getLogger(Hl7Utils.class);

    /**
     * Built once in the static block and shared by all calls.
     */
    private static final PipeParser parser;
    /**
     * Matched against Message.getName(), the structure name such as ORU_R01. An ACK passes this
     * check but fails the ORU_R01 instanceof test, so it yields MSH fields only.
     */
    private static final List<String> MESSAGETYPE_ANALYSIS_SUPPORT_LIST = Arrays.asList("ORU_R01" ,"ACK");
    /**
     * Layout for 14-digit HL7 timestamps, used by parseTime for any value whose length is not 8.
     */
    private static final SimpleDateFormat SDF1 = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Output layout for every time field stored in Hl7StructBiz.
     */
    private static final SimpleDateFormat SDF2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    //只精确到日的时间
    private static final SimpleDateFormat SDF3 = new SimpleDateFormat("yyyyMMdd");

    static {
        // Runs once when the class loads, before any parse call can use the parser.
        HapiContext context = new DefaultHapiContext();
        MinLowerLayerProtocol mllp = new MinLowerLayerProtocol();
        // Sets the byte charset for MLLP transport made from this context; parse below receives an
        // already decoded String.
        mllp.setCharset(Charset.forName("UTF-8"));
        context.setLowerLayerProtocol(mllp);
        // With no validation rules, field content that breaks HL7 data-type rules still parses
        // instead of raising an HL7Exception.
        context.setValidationRuleBuilder(new NoValidationBuilder());
        //使用无校验标准解析hl7消息
        parser = new PipeParser(context);
    }

    /**
     * hl7 message 解析成业务对象Hl7StructBiz
     * @param hl7MessageStr
     * @return Hl7StructBiz
     */
    public static Hl7StructBiz convert(String hl7MessageStr){
        // Stays null unless parsing and analysis both finish, so any exception, such as a bad
        // timestamp or a failed cast, ends in a null return.
        Hl7StructBiz hl7StructBiz = null;
        try {
            log.info("hl7MessageStr: {}" , hl7MessageStr);
            Message hl7Message = parserMessage(hl7MessageStr);
            hl7StructBiz = analysisModule(hl7Message);
        } catch (Exception e) {
            log.error(" convert  Hl7StructBiz error:{}",e.getMessage());
            e.printStackTrace();
        }

        return hl7StructBiz;

    }

    /**
     * hl7 message 解析成 ca.uhn.hl7v2.model.Message
     * @param hl7MessageStr
     * @return ca.uhn.hl7v2.model.Message
     * @throws Exception
     */
    public static Message parserMessage(String hl7MessageStr) throws Exception {
        try {
            // Version and structure come from the text's own MSH, so the result may be any HAPI
            // message class, not only ORU_R01.
            Message hl7Message = parser.parse(hl7MessageStr);
            return hl7Message;
        } catch (HL7Exception e) {
            // HL7Exception is wrapped with the original as its cause; other exceptions pass
            // through unwrapped.
            throw new Exception("Error parsing HL7 message ",e);
        }
    }

    /**
     * 分解解析message
     * @param hl7Message
     * @return Hl7StructBiz
     * @throws Exception
     */
    public static Hl7StructBiz analysisModule(Message hl7Message) throws Exception {

        // A null message gives null, not an empty object.
        if (hl7Message == null){
            return null;
        }

        Hl7StructBiz hl7StructBiz = new Hl7StructBiz();

        //MSH 消息头
        MSH msh = ((MSH)hl7Message.get("MSH"));
        if (msh==null){
            return null;
        }
        //MSH    3.2 ,SendingApplicationId
        String tSeries_no = msh.getMsh3_SendingApplication().getHd2_UniversalID().getValue();
        // When MSH-3.2 is blank, sendingApplicationId stays null.
        if(StringUtils.isNotBlank(tSeries_no)) {
            hl7StructBiz.setSendingApplicationId(tSeries_no);
        }
        //MSH  7 DateTimeOfMessage ，消息创建时间
        String tTime = msh.getMsh7_DateTimeOfMessage().getTs1_TimeOfAnEvent().getValue();
        // A blank MSH-7 leaves the time null, but a value parseTime cannot read throws
        // ParseException and aborts the whole analysis.
        if (StringUtils.isNotBlank(tTime)) {
            Date tDate = parseTime(tTime);
            hl7StructBiz.setMsgCreateTime(SDF2.format(tDate));
        }

        // MSH   9
        hl7StructBiz.setMessageType(msh.getMsh9_MessageType().getMsg1_MessageType().getValue());
        // Both MSH-9 components are copied as-is, blank or not.
        hl7StructBiz.setTriggerEventType(msh.getMsh9_MessageType().getMsg2_TriggerEvent().getValue());

        // MSH   10
        hl7StructBiz.setMessageControlId(msh.getMsh10_MessageControlID().getValue());

        // MSH   11
        hl7StructBiz.setProcessingIdType(msh.getMsh11_ProcessingID().getProcessingID().getValue());

        // ORU_R01    MSH.9、PID、OBR、OBX
       boolean needProcess = MESSAGETYPE_ANALYSIS_SUPPORT_LIST.stream().anyMatch(hl7Message.getName()::equals);

       // Unsupported types still return the object with its MSH fields filled.
       if(needProcess){
           // PID
           if (hl7Message instanceof ORU_R01) {
               ORU_R01 oruMessage = ( ORU_R01 ) hl7Message;
               // Reads PID from the patient group of the message.
               PID pid = oruMessage.getPIDPD1NK1NTEPV1PV2ORCOBRNTEOBXNTECTI().getPIDPD1NK1NTEPV1PV2().getPID();

               //PID5 患者姓名
               XPN[] names = pid.getPatientName();
               // Appends the given-name component of each PID-5 repetition and ignores family
               // names; the sample "^Sample" yields "Sample", and two repetitions with given names
               // A and B yield "AB".
               String patientName = "";
               for (XPN  xpn: names) {
                   patientName =   patientName+ xpn.getGivenName().getValue();
               }

               hl7StructBiz.setPatientName(patientName);

               // PID7 出身日期
               String tTimeBirth = pid.getDateTimeOfBirth().getTs1_TimeOfAnEvent().getValue();
               if (StringUtils.isNotBlank(tTimeBirth)) {
                   Date tDatetTimeBirth = parseTime(tTimeBirth);
                   hl7StructBiz.setPatientBirthDatetTime(SDF2.format(tDatetTimeBirth));
               }
               //  PID   8 性别
               hl7StructBiz.setPatientSex(pid.getSex().getValue());

               //OBR  6 ,标本提交时间
               OBR obr = oruMessage.getPIDPD1NK1NTEPV1PV2ORCOBRNTEOBXNTECTI().getORCOBRNTEOBXNTECTI().getOBR();
               // getORCOBRNTEOBXNTECTI() reads the first order group, so OBR fields from any later
               // groups are not copied.
               if(obr!=null) {
                   String tTimeRequested = obr.getObr6_RequestedDateTime().getTs1_TimeOfAnEvent().getValue();
                   // OBR   7 ，标本采集时间
                   String tTimeObservation = obr.getObr7_ObservationDateTime().getTs1_TimeOfAnEvent().getValue();

                   if (StringUtils.isNotBlank(tTimeRequested)) {
                       Date tDatetTimeRequested = parseTime(tTimeRequested);
                       hl7StructBiz.setDatetTimeRequeste(SDF2.format(tDatetTimeRequested));
                   }

                   if (StringUtils.isNotBlank(tTimeObservation)) {
                       Date tDatetTimeObservation = parseTime(tTimeObservation);
                       hl7StructBiz.setDatetTimeObservation(SDF2.format(tDatetTimeObservation));
                   }

                   //  OBR  32 主要结果解释者
                   hl7StructBiz.setPrincipalResultInterpreter( obr.getPrincipalResultInterpreter().getOPName().getCn1_IDNumber().getValue());
               }

               //OBX ,可多条 检验项目
               List<ORU_R01_OBXNTE> obxList = new ArrayList<>();
               // OBX segments are gathered from every order group in message order, unlike OBR.
               for (ORU_R01_ORCOBRNTEOBXNTECTI orderObservation : oruMessage.getPIDPD1NK1NTEPV1PV2ORCOBRNTEOBXNTECTI().getORCOBRNTEOBXNTECTIAll()) {
                   obxList.addAll(orderObservation.getOBXNTEAll());
               }
               // The sample line "OBX|5|NM|6690-2^WBC^LN||6.58|10*9/L|4.00-10.00|N|||F" yields
               // type NM, id 6690-2, name WBC, coding LN, value 6.58, units 10*9/L, range
               // 4.00-10.00, flag N and status F.
               for (ORU_R01_OBXNTE obx : obxList) {
                   Hl7StructBiz.Hl7StructBizObx hl7StructBizObx = new Hl7StructBiz.Hl7StructBizObx();
                   // OBX      2
                   hl7StructBizObx.setValueType(obx.getOBX().getValueType().getValue());
                   // OBX      5
                   Varies[] varies = obx.getOBX().getObx5_ObservationValue();
                   // Only the first OBX-5 repetition is converted, and the value stays null when
                   // there is none.
                   if(varies!=null && varies.length>0){
                       hl7StructBizObx.setObservationDataValue(getValue(obx.getOBX().getValueType().getValue(),varies[0]));
                   }
                   //  OBX   3       1 项目id，2项目名称，3编码系统
                   hl7StructBizObx.setObservationIdentifierId(obx.getOBX().getObservationIdentifier().getCe1_Identifier().getValue());
                   hl7StructBizObx.setObservationIdentifierName(obx.getOBX().getObservationIdentifier().getCe2_Text().getValue());
                   hl7StructBizObx.setNameOfCodingSystem(obx.getOBX().getObservationIdentifier().getCe3_NameOfCodingSystem().getValue());

                   //  OBX   6
                   hl7StructBizObx.setObservationDataUnits(obx.getOBX().getUnits().getIdentifier().getValue());
                   //  OBX   7
                   hl7StructBizObx.setObservationDataReferencesRange(obx.getOBX().getReferencesRange().getValue());
                   //  OBX   8
                   ID[] ids = obx.getOBX().getAbnormalFlags();
                   // Stays null when OBX-8 is empty. With one flag it holds that flag, and with
                   // two or more the first two are joined by "~".
                   String abnormalFlag = null;
                   if(ids.length>1){
                       abnormalFlag = ids[0].getValue()+"~"+ids[1].getValue();
                   }else if(ids.length>0){
                       abnormalFlag = ids[0].getValue();
                   }
                   hl7StructBizObx.setObservationDataAbnormalFlag(abnormalFlag);

                   //  OBX   11
                   hl7StructBizObx.setObservationDataResultStatus(obx.getOBX().getObservationResultStatus().getValue());

                   // Appending through the getter keeps entries in the same order as obxList.
                   hl7StructBiz.getObxList().add(hl7StructBizObx);
               }
           }
       }else{
           log.warn("Unsupported message type for convert  Hl7StructBiz:{}",hl7Message.getName());
       }
        return hl7StructBiz;
    }
    /**
     * hl7 时间解析，只精确到日的时间按 yyyyMMdd 解析
     * @param tTime
     * @return Date
     * @throws ParseException
     */
    private static Date parseTime(String tTime) throws ParseException {
        // Eight characters are read as a date only, at local midnight, so the output ends in
        // 00:00:00. Every other length goes to the 14-digit pattern, and text it cannot read
        // throws ParseException.
        return tTime.length() == 8 ? SDF3.parse(tTime) : SDF1.parse(tTime);
    }

    /**
     * Picks its result from the runtime type of v.getData() and returns "" when no branch finds a
     * value.
     */
    private static String getValue(String valueType , Varies v) throws HL7Exception {

        if(v.getData() instanceof AbstractPrimitive){
            // A primitive returns its own text.
            return ((AbstractPrimitive)v.getData()).getValue();
        }else  if(v.getData() instanceof AbstractComposite){
            Type[] types = ((AbstractComposite)v.getData()).getComponents();
            // For a composite, the first component that is an ST wins, and components of other
            // types are skipped.
            for (Type t : types) {
                if(t instanceof ST){
                    return ((ST )t).getValue();
                }
            }
        }else  if(v.getData() instanceof AbstractPersonNameComposite){
            Type[] types = ((AbstractPersonNameComposite)v.getData()).getComponents();
            for (Type t : types) {
                if(t instanceof ST){
                    return ((ST )t).getValue();
                }
            }
        }

        // Reached for unknown data types and for composites with no ST component.
        return "";
     }


    /**
     * Runs a sample ORU_R01 through convert, then through parserMessage, and prints both results
     * for comparison.
     */
    public static void main(String[] args) {
        String hl7MessageStr =  "MSH|^~\\&||Mindray|||20111124091140||ORU^R01|1|P|2.3.1||||||UNICODE\rPID|1||C1^^^^MR||^Sample||20101005084346|Male\rPV1|1\rOBR|1||ste5|00001^Automated Count^99MRC|||20111101170410|||||||||||||||||HM\rOBX|1|IS|08001^Take Mode^99MRC||O||||||F\rOBX|2|IS|08002^Blood Mode^99MRC||W||||||F\rOBX|3|IS|08003^Test Mode^99MRC||CBC+DIFF||||||F\rOBX|4|IS|01002^Ref Group^99MRC||通用||||||F\rOBX|5|NM|6690-2^WBC^LN||6.58|10*9/L|4.00-10.00|N|||F\rOBX|6|NM|704-7^BAS#^LN||0.02|10*9/L|0.00-0.10|N|||F\r" ;

                try {
         // Prints "null" if conversion failed, because convert swallows the exception.
         Hl7StructBiz hl7StructBiz = convert(hl7MessageStr);
         System.out.println(hl7StructBiz);

         System.out.println("-------------------------------------");
        //解析 message
            Message message = parserMessage(hl7MessageStr);
            System.out.println(message);

        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }
}
