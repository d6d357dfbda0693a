/*
 * Models a paper as a three-level tree: the Paper holds sections, each section holds questions,
 * and each question holds its options. Every list starts empty rather than null, so items can be
 * added to it at once.
 */
package com.quaretix.learning.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * An exam or questionnaire paper as enter.do gives it: its sections (Exam), their questions
 * (ExamReally) and each question's options (Choose).
 */
public class Paper {
	public String allTime;
	public String resultId;
	public String endTime;
	public String serverTime;
	public String arrangeId;
	public String paperId;
	public List<Exam> mExamList = new ArrayList<Exam>();

	public static class Exam {
		public List<ExamReally> mExamReallyList = new ArrayList<ExamReally>();
	}

	public static class ExamReally {
		public String content;
		public String paperItemId;
		public String paperItemType;
		public String score;
		public String type;
		public String parentId;
		public String questionId;
		public String answerTime;
		public String selectPosition;
		public String answer;
		public List<Choose> mChooseList = new ArrayList<Choose>();
	}

	public static class Choose {
		public String title;
		public String value;
		/**
		 * The only non-string field in the tree; it is false until set and marks an option as
		 * chosen.
		 */
		public boolean select;
	}
}
