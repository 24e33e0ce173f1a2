/*
 * Lists the processing states of stored analytics rows, each with the integer kept in the
 * provider's status column. dbValue gives the stored number, and get maps a number back. get
 * returns null for any number not listed, such as 2.
 */
package com.allalin.kiosk.analytics;

public enum Status {
	NEW {
		@Override
		public int dbValue() {
			return 0;
		}
	},
	BUSY {
		@Override
		public int dbValue() {
			return 1;
		}
	},
	OPEN_SESSION {
		@Override
		public int dbValue() {
			return 3;
		}
	},
	DEBUG_MODE {
		@Override
		public int dbValue() {
			return 999999;
		}
	},
	DONE {
		@Override
		public int dbValue() {
			return 4;
		}
	};

	public abstract int dbValue();

	public Status get(int dbValue) {

		Status status = null;

		switch (dbValue) {
			case 0:
				status = NEW;
				break;
			case 1:
				status = BUSY;
				break;
			case 3:
				status = OPEN_SESSION;
				break;
			case 4:
				status = DONE;
				break;
			case 999999:
				status = DEBUG_MODE;
				break;
		}

		return status;
	}
}
