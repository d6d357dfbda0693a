/*
 * Carries one saved answer between code and the exam_save table. The copy constructor starts a new
 * bean keyed to the same result, arrangement and paper, and the question, answer and creation date
 * are then set on it.
 */
package com.quaretix.learning.bean;

/**
 * A saved answer of an exam in progress: a row of the exam_save table.
 */
public class CacheExamSaveBean {
	private String resultId;
	private String arrangeId;
	private String paperId;
	private String questionId;
	private String answer;
	private String createDate;

	public CacheExamSaveBean() {
	}

	/**
	 * A bean for the same exam result: resultId, arrangeId and paperId are copied.
	 */
	public CacheExamSaveBean(CacheExamSaveBean other) {
		// questionId, answer and createDate stay null in the copy until the caller sets them.
		resultId = other.resultId;
		arrangeId = other.arrangeId;
		paperId = other.paperId;
	}

	public String getResultId() {
		return resultId;
	}

	public void setResultId(String resultId) {
		this.resultId = resultId;
	}

	public String getArrangeId() {
		return arrangeId;
	}

	public void setArrangeId(String arrangeId) {
		this.arrangeId = arrangeId;
	}

	public String getPaperId() {
		return paperId;
	}

	public void setPaperId(String paperId) {
		this.paperId = paperId;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
}
