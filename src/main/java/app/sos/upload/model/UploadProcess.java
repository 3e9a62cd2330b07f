/*
 * State and detail of an upload process; the state starts as UNKNOWN, and ProcessResponseHandler
 * counts only DONE as success.
 */
package app.sos.upload.model;

public class UploadProcess {
	
	ProcessDetail detail;
	ProcessState state;
	
	public UploadProcess() {
		this.state = ProcessState.UNKNOWN;
	}

	public static enum ProcessState {
		UNKNOWN,
		PROCESSING,
		DONE
		;
		/**
		 * Matches names without regard to case, so "done" gives DONE; unmatched text gives
		 * UNKNOWN, and a null value throws NullPointerException.
		 */
		public static ProcessState fromString(String value) {
			for(ProcessState ps : values()) if(value.equalsIgnoreCase(ps.name())) return ps;
			return UNKNOWN;
		}
	}

	public ProcessDetail getDetail() {
		return detail;
	}

	public ProcessState getState() {
		return state;
	}

	public void setDetail(ProcessDetail detail) {
		this.detail = detail;
	}

	public void setState(ProcessState state) {
		this.state = state;
	}

	
	public static class ProcessDetail {
		String name;
		String message;

		public String getMessage() {
			return message;
		}

		public String getName() {
			return name;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
