/*
 * Maps three event kinds to fixed integer codes 0, 1 and 2.
 */
package abbi.io.abbisdk;

public enum ABBIEventType {

    APP(0),
    IN_APP_BILLING(1),
    GOAL(2);

    private int mValue;

ABBIEventType(int value){
        mValue = value;
        }

public int getValue(){
        return mValue;
        }
    }
