package com.brimeto.ui.fragments.orderReturn;

/**
 * Customer and bank details of a return request, as sent by UserDataProvider.createOrderReturn.
 */
public class OrderReturnForm {
    public String returnReason;
    public String name;
    public String surname;
    public String middleName;
    public String address;
    public String phone;
    public String email;
    public String beneficiaryName;
    public String bankAccount;
    public String bankCorrAccount;
    public String bik;
    public String bankName;
    public String cardNumber;
}
