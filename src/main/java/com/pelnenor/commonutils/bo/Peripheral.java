/*
 * Describes a peripheral record: a code, an id, a name, an IdDataSubType as its type, and blocked,
 * connected and type-editable flags, and it extends BaseTimestampEntity. Identity rests on
 * peripheralCode alone. equals and hashCode both use it, so two instances with the same code count
 * as equal whatever their ids, names or flags.
 */
package com.pelnenor.commonutils.bo;

/**
 * The <code>Peripheral</code> class represents the bo object of the Peripheral
 * entity.
 * 
 */
public class Peripheral extends BaseTimestampEntity {

    private boolean blocked = false;
    /**
     * New instances start connected, unblocked and with a type that cannot be edited.
     */
    private boolean connected= true;
    private boolean peripheralTypeEditable = false;
    private String peripheralCode;
    private Long peripheralId;
    private String peripheralName;
    private IdDataSubType peripheralType;

    @Override
    public boolean equals(Object object) {
        // True only when the other object is a Peripheral with a non-null code equal to this
        // one's. The comparison is case-sensitive, and it returns false whenever the other
        // object's code is null.
        return (object instanceof Peripheral) && (((Peripheral) object).getPeripheralCode() != null)
                ? ((Peripheral) object).getPeripheralCode().equals(this.peripheralCode) : false;
    }

    public String getPeripheralCode() {
        return peripheralCode;
    }

    public Long getPeripheralId() {
        return peripheralId;
    }

    public String getPeripheralName() {
        return peripheralName;
    }

    public IdDataSubType getPeripheralType() {
        return peripheralType;
    }

    @Override
    public int hashCode() {
        // Uses the code's hash, or -1 when the code is null or empty. Two instances with empty
        // codes are equal and both hash to -1, so equal objects still share a hash.
        return (peripheralCode != null && !peripheralCode.isEmpty()) ? peripheralCode.hashCode() : -1;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isPeripheralTypeEditable() {
        return peripheralTypeEditable;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setPeripheralCode(String peripheralCode) {
        this.peripheralCode = peripheralCode;
    }

    public void setPeripheralId(Long peripheralId) {
        this.peripheralId = peripheralId;
    }

    public void setPeripheralName(String peripheralName) {
        this.peripheralName = peripheralName;
    }

    public void setPeripheralType(IdDataSubType peripheralType) {
        this.peripheralType = peripheralType;
    }

    public void setPeripheralTypeEditable(boolean peripheralTypeEditable) {
        this.peripheralTypeEditable = peripheralTypeEditable;
    }

}
