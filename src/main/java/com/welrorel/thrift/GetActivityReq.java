/*
 * Holds a request of three values: an aid string, a first_time flag and an optional my_uid string.
 * It turns them to and from Thrift protocols through two registered encodings. read and write look
 * up the protocol's scheme class in the schemes map. The standard scheme tags each field with its
 * id and type and ends with a stop marker. The tuple scheme writes a three-bit presence mask and
 * then only the values that are present. Presence is tracked in two ways: a string counts as set
 * when it is non-null, and first_time counts as set when bit 0 of __isset_bitfield is on. Java
 * serialization goes through the compact protocol using the same write and read paths.
 */
package com.welrorel.thrift;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

public class GetActivityReq implements org.apache.thrift.TBase<GetActivityReq, GetActivityReq._Fields>, java.io.Serializable, Cloneable, Comparable<GetActivityReq> {


  /**
   * The struct name, field names, type codes and ids 1 to 3 here must agree with _Fields and with
   * the case labels in the standard scheme's read, or fields would be skipped as unknown.
   */
  private static final TStruct STRUCT_DESC = new TStruct("GetActivityReq");

  private static final TField AID_FIELD_DESC = new TField("aid", TType.STRING, (byte)1);

  private static final TField FIRST_TIME_FIELD_DESC = new TField("first_time", TType.BOOL, (byte)2);

  private static final TField MY_UID_FIELD_DESC = new TField("my_uid", TType.STRING, (byte)3);

  /**
   * read and write fetch the factory by the protocol's scheme class, so only protocols whose
   * scheme is StandardScheme or TupleScheme find an entry here.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new GetActivityReqStandardSchemeFactory());
    schemes.put(TupleScheme.class, new GetActivityReqTupleSchemeFactory());
  }

  /**
   * These fields are public, so assigning first_time directly changes the value without touching
   * its isset bit; setFirst_time sets both.
   */
  public String aid;
  public boolean first_time;
  public String my_uid;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {

    AID((short)1, "aid"),

    FIRST_TIME((short)2, "first_time"),

    MY_UID((short)3, "my_uid");

    /**
     * Filled once, when the enum class is initialised, from every constant's field name, so
     * findByName answers in a single map lookup.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * An unknown id gives null rather than an exception, so callers such as fieldForId can decide
     * to skip the field.
     */
    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1: // AID
          return AID;
        case 2: // FIRST_TIME
          return FIRST_TIME;
        case 3: // MY_UID
          return MY_UID;
        default:
          return null;
      }
    }

    /**
     * For example, an id of 4 matches no case and throws "Field 4 doesn't exist!".
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields =findByThriftId( fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    public static _Fields findByName(String name) {
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __FIRST_TIME_ISSET_ID = 0;
  /**
   * Only bit 0 is used, since first_time is the one primitive field; the two strings show presence
   * through being non-null.
   */
  private byte __isset_bitfield = 0;
  private static final _Fields optionals[] = {_Fields.MY_UID};
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // An EnumMap keeps the entries in declaration order; the map is wrapped read-only and then
    // registered under this class so metadata can be looked up by type.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.AID, new FieldMetaData("aid", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.FIRST_TIME, new FieldMetaData("first_time", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.MY_UID, new FieldMetaData("my_uid", TFieldRequirementType.OPTIONAL,
        new FieldValueMetaData(TType.STRING)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(GetActivityReq.class, metaDataMap);
  }

  public GetActivityReq() {
  }

  /**
   * Marks first_time as set even when false is passed; my_uid stays null and so counts as unset.
   */
  public GetActivityReq(
    String aid,
    boolean first_time)
  {
    this();
    this.aid = aid;
    this.first_time = first_time;
    setFirst_timeIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public GetActivityReq(GetActivityReq other) {
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetAid()) {
      this.aid = other.aid;
    }
    this.first_time = other.first_time;
    if (other.isSetMy_uid()) {
      this.my_uid = other.my_uid;
    }
  }

  public GetActivityReq deepCopy() {
    return new GetActivityReq(this);
  }

  /**
   * Returns every field to the state of the no-argument constructor: both strings null and the
   * first_time bit cleared.
   */
  @Override
  public void clear() {
    this.aid = null;
    setFirst_timeIsSet(false);
    this.first_time = false;
    this.my_uid = null;
  }

  public String getAid() {
    return this.aid;
  }

  public GetActivityReq setAid(String aid) {
    this.aid = aid;
    return this;
  }

  public void unsetAid() {
    this.aid = null;
  }

  /** Returns true if field aid is set (has been assigned a value) and false otherwise */
  public boolean isSetAid() {
    return this.aid != null;
  }

  /**
   * Presence here is just aid being non-null, so passing true has no effect and only false clears
   * the value.
   */
  public void setAidIsSet(boolean value) {
    if (!value) {
      this.aid = null;
    }
  }

  public boolean isFirst_time() {
    return this.first_time;
  }

  public GetActivityReq setFirst_time(boolean first_time) {
    this.first_time = first_time;
    setFirst_timeIsSet(true);
    return this;
  }

  /**
   * Clears only the presence bit; the stored boolean keeps its last value.
   */
  public void unsetFirst_time() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __FIRST_TIME_ISSET_ID);
  }

  /** Returns true if field first_time is set (has been assigned a value) and false otherwise */
  public boolean isSetFirst_time() {
    return EncodingUtils.testBit(__isset_bitfield, __FIRST_TIME_ISSET_ID);
  }

  public void setFirst_timeIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __FIRST_TIME_ISSET_ID, value);
  }

  public String getMy_uid() {
    return this.my_uid;
  }

  public GetActivityReq setMy_uid(String my_uid) {
    this.my_uid = my_uid;
    return this;
  }

  public void unsetMy_uid() {
    this.my_uid = null;
  }

  /** Returns true if field my_uid is set (has been assigned a value) and false otherwise */
  public boolean isSetMy_uid() {
    return this.my_uid != null;
  }

  /**
   * Like setAidIsSet, only false has an effect, by nulling my_uid.
   */
  public void setMy_uidIsSet(boolean value) {
    if (!value) {
      this.my_uid = null;
    }
  }

  /**
   * A null value unsets the field; any other value is cast to that field's Java type, so a wrong
   * type raises ClassCastException, and a Boolean for FIRST_TIME is unboxed and marks the field
   * set.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case AID:
      if (value == null) {
        unsetAid();
      } else {
        setAid((String)value);
      }
      break;

    case FIRST_TIME:
      if (value == null) {
        unsetFirst_time();
      } else {
        setFirst_time((Boolean)value);
      }
      break;

    case MY_UID:
      if (value == null) {
        unsetMy_uid();
      } else {
        setMy_uid((String)value);
      }
      break;

    }
  }

  /**
   * first_time is returned boxed, so callers always get an Object even when the bit is clear.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case AID:
      return getAid();

    case FIRST_TIME:
      return Boolean.valueOf(isFirst_time());

    case MY_UID:
      return getMy_uid();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case AID:
      return isSetAid();
    case FIRST_TIME:
      return isSetFirst_time();
    case MY_UID:
      return isSetMy_uid();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof GetActivityReq)
      return this.equals((GetActivityReq)that);
    return false;
  }

  /**
   * Each string counts only when it is present on both sides or absent on both. first_time is
   * compared by value alone, so two objects holding false are equal even when only one has its bit
   * set.
   */
  public boolean equals(GetActivityReq that) {
    if (that == null)
      return false;

    boolean this_present_aid = true && this.isSetAid();
    boolean that_present_aid = true && that.isSetAid();
    if (this_present_aid || that_present_aid) {
      if (!(this_present_aid && that_present_aid))
        return false;
      if (!this.aid.equals(that.aid))
        return false;
    }

    boolean this_present_first_time = true;
    boolean that_present_first_time = true;
    if (this_present_first_time || that_present_first_time) {
      if (!(this_present_first_time && that_present_first_time))
        return false;
      if (this.first_time != that.first_time)
        return false;
    }

    boolean this_present_my_uid = true && this.isSetMy_uid();
    boolean that_present_my_uid = true && that.isSetMy_uid();
    if (this_present_my_uid || that_present_my_uid) {
      if (!(this_present_my_uid && that_present_my_uid))
        return false;
      if (!this.my_uid.equals(that.my_uid))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Each field adds a presence flag and then, if present, its value. first_time always adds
    // both, so the hash agrees with equals, which also ignores that field's bit.
    List<Object> list = new ArrayList<Object>();

    boolean present_aid = true && (isSetAid());
    list.add(present_aid);
    if (present_aid)
      list.add(aid);

    boolean present_first_time = true;
    list.add(present_first_time);
    if (present_first_time)
      list.add(first_time);

    boolean present_my_uid = true && (isSetMy_uid());
    list.add(present_my_uid);
    if (present_my_uid)
      list.add(my_uid);

    return list.hashCode();
  }

  /**
   * Fields are compared in id order, with presence checked before value. Because false sorts
   * before true, an unset field orders first: an object without aid compares below one with aid,
   * whatever follows.
   */
  @Override
  public int compareTo(GetActivityReq other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetAid()).compareTo(other.isSetAid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAid()) {
      lastComparison = TBaseHelper.compareTo(this.aid, other.aid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFirst_time()).compareTo(other.isSetFirst_time());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFirst_time()) {
      lastComparison = TBaseHelper.compareTo(this.first_time, other.first_time);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMy_uid()).compareTo(other.isSetMy_uid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMy_uid()) {
      lastComparison = TBaseHelper.compareTo(this.my_uid, other.my_uid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * The protocol chooses the encoding; this object is filled in place by the scheme it selects.
   */
  public void read(TProtocol iprot) throws org.apache.thrift.TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot) throws org.apache.thrift.TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  /**
   * aid and first_time always appear, with a null aid printed as "null"; my_uid appears only when
   * it is set.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("GetActivityReq(");
    boolean first = true;

    sb.append("aid:");
    if (this.aid == null) {
      sb.append("null");
    } else {
      sb.append(this.aid);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("first_time:");
    sb.append(this.first_time);
    first = false;
    if (isSetMy_uid()) {
      if (!first) sb.append(", ");
      sb.append("my_uid:");
      if (this.my_uid == null) {
        sb.append("null");
      } else {
        sb.append(this.my_uid);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * No field is marked required, so there is nothing to check; write calls this before output and
   * the standard read calls it after input.
   */
  public void validate() throws org.apache.thrift.TException {
    // no required fields
  }

  /**
   * Java serialization is routed through the compact protocol, and a TException is wrapped so it
   * fits the IOException contract.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // java serialization doesn't call the default constructor, so the isset bits are reset here
      __isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * A fresh scheme object is made on each lookup, so read and write share no state between calls.
   */
  private static class GetActivityReqStandardSchemeFactory implements SchemeFactory {
    public GetActivityReqStandardScheme getScheme() {
      return new GetActivityReqStandardScheme();
    }
  }

  private static class GetActivityReqStandardScheme extends StandardScheme<GetActivityReq> {

    /**
     * Reads field headers until the STOP type. A known id with an unexpected wire type is skipped,
     * as is any unknown id, so a decode never fails just because extra fields are present. Fields
     * missing from the input keep whatever values the object already held.
     */
    public void read(TProtocol iprot, GetActivityReq struct) throws org.apache.thrift.TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // AID
            if (schemeField.type == TType.STRING) {
              struct.aid = iprot.readString();
              struct.setAidIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // FIRST_TIME
            if (schemeField.type == TType.BOOL) {
              struct.first_time = iprot.readBool();
              struct.setFirst_timeIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // MY_UID
            if (schemeField.type == TType.STRING) {
              struct.my_uid = iprot.readString();
              struct.setMy_uidIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      struct.validate();
    }

    /**
     * aid and my_uid are written only when they are non-null, while first_time is written every
     * time, whatever the state of its bit.
     */
    public void write(TProtocol oprot, GetActivityReq struct) throws org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.aid != null) {
        oprot.writeFieldBegin(AID_FIELD_DESC);
        oprot.writeString(struct.aid);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(FIRST_TIME_FIELD_DESC);
      oprot.writeBool(struct.first_time);
      oprot.writeFieldEnd();
      if (struct.my_uid != null) {
        if (struct.isSetMy_uid()) {
          oprot.writeFieldBegin(MY_UID_FIELD_DESC);
          oprot.writeString(struct.my_uid);
          oprot.writeFieldEnd();
        }
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class GetActivityReqTupleSchemeFactory implements SchemeFactory {
    public GetActivityReqTupleScheme getScheme() {
      return new GetActivityReqTupleScheme();
    }
  }

  private static class GetActivityReqTupleScheme extends TupleScheme<GetActivityReq> {

    @Override
    public void write(TProtocol prot, GetActivityReq struct) throws org.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      BitSet optionals = new BitSet();
      if (struct.isSetAid()) {
        optionals.set(0);
      }
      if (struct.isSetFirst_time()) {
        optionals.set(1);
      }
      if (struct.isSetMy_uid()) {
        optionals.set(2);
      }
      oprot.writeBitSet(optionals, 3);
      if (struct.isSetAid()) {
        oprot.writeString(struct.aid);
      }
      if (struct.isSetFirst_time()) {
        oprot.writeBool(struct.first_time);
      }
      if (struct.isSetMy_uid()) {
        oprot.writeString(struct.my_uid);
      }
    }

    @Override
    public void read(TProtocol prot, GetActivityReq struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      BitSet incoming = iprot.readBitSet(3);
      if (incoming.get(0)) {
        struct.aid = iprot.readString();
        struct.setAidIsSet(true);
      }
      if (incoming.get(1)) {
        struct.first_time = iprot.readBool();
        struct.setFirst_timeIsSet(true);
      }
      if (incoming.get(2)) {
        struct.my_uid = iprot.readString();
        struct.setMy_uidIsSet(true);
      }
    }
  }

}
