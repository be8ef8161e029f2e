/*
 * Groups two enums that map campaign settings to fixed codes. TriggerType pairs each trigger with
 * an integer. CampaignType pairs each campaign kind with a string label, and gives some kinds a
 * display name.
 */
package abbi.io.abbisdk;

public class CampaignEnums {
    public enum TriggerType {
        TRIGGER_API(-1),
        STATIC(1);

        private int value;

        TriggerType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Compares by the stored value, so only STATIC gets a label; TRIGGER_API (value -1) falls
         * through to "Unknown".
         */
        public String getLabel() {
            if (value == STATIC.value) return "Static";
            return "Unknown";
        }
    }

    public enum CampaignType {
        PROMOTION("PROMOTION_BUILDER"),
        WALKTHROUGH("WALKTHROUGH"),
        SWT("SWT"),
        SPLIT("SWT_SPLIT"),
        PENDING("SWT_PENDING"),
        SURVEY("SURVEY"),
        LAUNCHER("LAUNCHER"),
        NATIVE_SURVEY("NATIVE_SURVEY"),
        WAIT_FOR("WAIT_FOR"),
        DATA("WM_DATA"),
        CONNECTED("SWT_CONNECTED");

        private String label;

        CampaignType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Switches on the label rather than the constant, so SURVEY and NATIVE_SURVEY both show
         * "Survey". SPLIT, PENDING, WAIT_FOR, DATA and CONNECTED match no case and return an empty
         * string.
         */
        public String getDisplayName() {
            switch (label) {
                case "PROMOTION_BUILDER":
                    return "ShoutOut";
                case "WALKTHROUGH":
                    return "Walk-Thru";
                case "SWT":
                    return "Smart Walk-Thru";
                case "SURVEY":
                    return "Survey";
                case "NATIVE_SURVEY":
                    return "Survey";
                case "LAUNCHER":
                    return "Launcher";
            }
            return "";
        }
    }
}
