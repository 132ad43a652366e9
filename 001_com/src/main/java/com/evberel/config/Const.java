/*
 * Holds the shared constants of a MySQL-style contact, deal and task tracker: operation names, key
 * column names, prepared SQL text with positional ? placeholders, map, session and cookie keys,
 * numeric codes for record types, visibility and statuses, and file paths. Nothing here runs on
 * its own; every member is static final and is read by name from other classes. The SQL text and
 * the int codes are coupled: several statements hard-code numbers that fields lower down also
 * name, such as NoteType = 2 and NOTE_TYPE_USER, or Type = 0 and TYPE_COMPANY, so changing one
 * side means changing the other. Statements that end in an open "IN (" are not valid SQL until
 * text is appended to them.
 */
package com.evberel.config;

/**
 * Has only static members, so it is read through the class name and never needs an instance.
 */
public class Const {
	
	/**
	 * Operation names are plain strings, so a match against them with String.equals is exact and
	 * case-sensitive: "changeVisibility" and "changevisibility" are different values.
	 */
	public static final String OPERATION_ADD = "new";
	public static final String OPERATION_LIST = "list";
	public static final String OPERATION_DELETE = "delete";
	public static final String OPERATION_REMOVESHARE = "removeShare";
	public static final String OPERATION_ADDSHARE = "addShare";
	public static final String OPERATION_UPDATE = "update";
	public static final String OPERATION_UPLOAD = "upload";
	public static final String OPERATION_SAVE = "save";
	public static final String OPERATION_UNDO = "undo";
	public static final String OPERATION_SEARCH = "search";
	public static final String OPERATION_CHART = "chart";
	public static final String OPERATION_RESULT = "result";
	public static final String OPERATION_CHANGEVISIBILITY = "changeVisibility";
	public static final String OPERATION_CHANGECATEGORY = "changeCategory";
	public static final String OPERATION_CHANGENEXTCONTACTDATE = "changeNextContactDate";
	
	
	/**
	 * A second set of operation names. Their values must stay distinct from the first set, or two
	 * operations could no longer be told apart by value.
	 */
	public static final String OPERATION_CONFIRM_DESTROY = "confirm_destroy";
	public static final String OPERATION_EDIT = "edit";
	public static final String OPERATION_TAGS = "tags";
	public static final String OPERATION_NAME = "name";
	public static final String OPERATION_LAST = "last";
	public static final String OPERATION_PEOPLES = "peoples";
	public static final String OPERATION_EXTINFO = "extInfo";
	public static final String OPERATION_EXPORT = "export";
	public static final String OPERATION_NOTICE = "notice";
	public static final String OPERATION_DUPLICATES = "duplicates";
	public static final String OPERATION_SORT = "sort";
	
	
	/**
	 * Each key string equals a column name used in the SQL below, e.g. "CustomerId" in
	 * T_Customer_Info and "CategoryId" in T_Customer_Category. Renaming a column therefore means
	 * updating the key here and every statement that names it.
	 */
	public static final String TABLE_CUSTOMER_KEY = "CustomerId";
	public static final String TABLE_NOTE_KEY = "NoteId";
	public static final String TABLE_DEAL_KEY = "DealId";
	public static final String TABLE_TAG_KEY = "TagId";
	public static final String TABLE_TASK_KEY = "TaskId";
	public static final String TABLE_CUSTOMERFIELD_KEY = "CustomerFieldId";
	public static final String TABLE_CUSTOMERCATEGORY_KEY = "CategoryId";
	public static final String TABLE_TASKCATEGORY_KEY = "TaskCategoryId";
	public static final String TABLE_DEALCATEGORY_KEY = "DealCategoryId";
	public static final String TABLE_EQUIPMENTFIELD_KEY = "EquipmentFieldId";
	public static final String TABLE_COMPANY_KEY = "CompanyId";
	public static final String TABLE_IMPORT_KEY = "ImportId";
	public static final String TABLE_GROUP_KEY = "GroupId";
	public static final String TABLE_NOTE_DEFAULT_WORD_KEY = "DefaultWordId";
	/**
	 * Lacks the _KEY suffix of its neighbours but plays the same part, holding the ImportantDateId
	 * column of T_ImportantDate_Info.
	 */
	public static final String TABLE_IMPORTANT_DATE = "ImportantDateId";
	
	
	
	/**
	 * Every ? below is bound by position, so values must be set in the order the ? marks appear in
	 * the text, counting those inside subqueries. NOW() is evaluated by the database, so those
	 * timestamps need no bound value.
	 */
	public static final String SQL_CUSTOMER_GET_NAME = "SELECT Name FROM T_Customer_Info WHERE CustomerId = ?";
	/**
	 * Takes 12 bound values: ten before the two NOW() columns, then ParentCustomerId and ImportId.
	 * LastNoteId is written as the literal -1 and is never bound.
	 */
	public static final String SQL_CUSTOMER_ADD = "INSERT INTO T_Customer_Info (Name,Type,CategoryId,Title,Note,Visible,PermissionsId,CompanyId,CreateUserId,UpdateUserId,CreateDate,UpdateDate,ParentCustomerId,ImportId,LastNoteId) VALUES (?,?,?,?,?,?,?,?,?,?,NOW(),NOW(),?,?,-1)";
	/**
	 * Takes 8 bound values: Name, Type, CompanyId, CreateUserId, UpdateUserId, then
	 * ParentCustomerId, Visible and PermissionsId. CategoryId, Title, Note and ImportId are not
	 * listed, so they get the table defaults.
	 */
	public static final String SQL_CUSTOMER_ADD_MOBILE = "INSERT INTO T_Customer_Info (Name,Type,CompanyId,CreateUserId,UpdateUserId,CreateDate,UpdateDate,ParentCustomerId,Visible,PermissionsId,LastNoteId) VALUES (?,?,?,?,?,NOW(),NOW(),?,?,?,-1)";
	/**
	 * The same CompanyId is bound twice. It removes a company's extra-info rows whose CustomerId
	 * no longer appears among that company's customers, i.e. rows orphaned by earlier deletes.
	 */
	public static final String SQL_CUSTOMER_EXT_CLEAR = "DELETE FROM T_Customer_Ext_Info WHERE CompanyId = ? AND CustomerId NOT IN (SELECT CustomerId FROM T_Customer_Info WHERE CompanyId = ?)";
	/**
	 * Must run after SQL_CUSTOMER_EXT_CLEAR_IMPORT. That statement finds its rows through a
	 * subquery on T_Customer_Info by ImportId, which would come back empty once these customers
	 * are gone.
	 */
	public static final String SQL_CUSTOMER_CLEAR_IMPORT = "DELETE FROM T_Customer_Info  WHERE ImportId = ?";
	/**
	 * The inner self-join keeps only imported rows whose ParentCustomerId matches an existing
	 * customer, and LIMIT 0, 5 returns at most the first five.
	 */
	public static final String SQL_CUSTOMER_IMPORT_LIST = "SELECT A.CustomerId, A.Name, A.ParentCustomerId, B.Name AS ParentCustomerName FROM T_Customer_Info AS A INNER JOIN T_Customer_Info AS B ON A.ParentCustomerId = B.CustomerId WHERE A.Type = ? AND A.ImportId = ? LIMIT 0, 5";
	public static final String SQL_CUSTOMER_EXT_CLEAR_IMPORT = "DELETE FROM T_Customer_Ext_Info  WHERE CustomerId IN (SELECT CustomerId FROM T_Customer_Info WHERE ImportId = ?)";
	/**
	 * Updates all editable company fields. SQL_CUSTOMER_UPDATE2 below changes only the name and
	 * the audit columns.
	 */
	public static final String SQL_CUSTOMER_UPDATE = "UPDATE T_Customer_Info SET Name = ?, CategoryId = ?, Note = ?, Visible = ?, PermissionsId = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE CustomerId = ?";
	public static final String SQL_CUSTOMER_UPDATE2 = "UPDATE T_Customer_Info SET Name = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE CustomerId = ?";
	/**
	 * Bind the same customer id to both the CustomerId and the ParentCustomerId marks, so one
	 * statement moves a company and all of its people to the new category together.
	 */
	public static final String SQL_CUSTOMER_UPDATECATEGORYID = "UPDATE T_Customer_Info SET CategoryId = ?, UpdateUserId = ?, UpdateDate = NOW() WHERE CustomerId = ? OR ParentCustomerId = ?";
	/**
	 * Changes only the row itself. SQL_CUSTOMER_PERSON_UPDATEPERMISSIONSID applies the same values
	 * to every child through ParentCustomerId, so a full reassignment runs both. Each also resets
	 * AssignDate to the current time.
	 */
	public static final String SQL_CUSTOMER_UPDATEPERMISSIONSID = "UPDATE T_Customer_Info SET Visible = ?, PermissionsId = ?, UpdateUserId = ?, UpdateDate = NOW(), AssignDate = NOW() WHERE CustomerId = ?";
	public static final String SQL_CUSTOMER_PERSON_UPDATEPERMISSIONSID = "UPDATE T_Customer_Info SET Visible = ?, PermissionsId = ?, UpdateUserId = ?, UpdateDate = NOW(), AssignDate = NOW() WHERE ParentCustomerId = ?";
	public static final String SQL_CUSTOMER_UPDATENEXTCONTACTDATE = "UPDATE T_Customer_Info SET NextContactDate = ?, UpdateUserId = ?, UpdateDate = NOW() WHERE CustomerId = ?";
	/**
	 * Takes 6 bound values and also writes LastContactStatisticsDate. The variant after it leaves
	 * that column untouched and takes 5.
	 */
	public static final String SQL_CUSTOMER_LAST_NEXT_CONTACTDATE_UPDATE = "UPDATE T_Customer_Info SET LastNoteId = ?, LastContactDate = ?, LastContactStatisticsDate = ?, NextContactDate = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE CustomerId = ? ";
	public static final String SQL_CUSTOMER_LAST_NEXT_CONTACTDATE_UPDATE2 = "UPDATE T_Customer_Info SET LastNoteId = ?, LastContactDate = ?, NextContactDate = ? , UpdateDate = NOW(), UpdateUserId = ? WHERE CustomerId = ? ";
	/**
	 * Matches on LastNoteId instead of CustomerId, so it updates every customer whose latest note
	 * is the given note id, which can be more than one row or none.
	 */
	public static final String SQL_CUSTOMER_LAST_NEXT_CONTACTDATE_UPDATE3 = "UPDATE T_Customer_Info SET LastContactDate = ?, LastContactStatisticsDate = ?, NextContactDate = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE LastNoteId = ? ";
	public static final String SQL_CUSTOMER_PEOPLE_UPDATE = "UPDATE T_Customer_Info SET Name = ?, Title = ?, Note = ?, Visible = ?, PermissionsId = ?, ParentCustomerId = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE CustomerId = ?";
	/**
	 * Same as SQL_CUSTOMER_PEOPLE_UPDATE with CategoryId inserted after ParentCustomerId, so the
	 * UpdateUserId and CustomerId positions move from 7 and 8 to 8 and 9.
	 */
	public static final String SQL_CUSTOMER_PEOPLE_WITHCATEGORY_UPDATE = "UPDATE T_Customer_Info SET Name = ?, Title = ?, Note = ?, Visible = ?, PermissionsId = ?, ParentCustomerId = ?, CategoryId = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE CustomerId = ?";
	/**
	 * Takes 7 bound values, with CompanyId first and CustomerId second. Type holds one of the
	 * CUSTOMER_EXT_INFO_TYPE_* codes defined below.
	 */
	public static final String SQL_CUSTOMER_EXT_ADD  = "INSERT INTO T_Customer_Ext_Info (CompanyId,CustomerId,Type,Info1,Info2,Info3,Info4,CreateDate) VALUES (?,?,?,?,?,?,?,NOW())";
	public static final String SQL_CUSTOMER_SHARE_ADD = "INSERT INTO T_Customer_Permissions_Info (CustomerId,OwnerUserId,ShareId,ShareType,CreateDate) VALUES (?,?,?,?,NOW())";
	public static final String SQL_CUSTOMER_UPDATE_VISIBLE = "UPDATE T_Customer_Info SET Visible = ? WHERE CustomerId = ?";
	/**
	 * Ends with an open "IN (", so a list of ids and a closing ")" must be appended before use. An
	 * empty list would give "IN ()", which MySQL rejects as a syntax error.
	 */
	public static final String SQL_CUSTOMER_UPDATE_VISIBLE2 = "UPDATE T_Customer_Info SET Visible = ? WHERE CustomerId IN (";
	
	public static final String SQL_CUSTOMER_SHARE_DELETE = "DELETE FROM T_Customer_Permissions_Info WHERE CustomerId = ? ";
	/**
	 * Open "IN (" like SQL_CUSTOMER_UPDATE_VISIBLE2, and it needs the same appended, non-empty id
	 * list and ")".
	 */
	public static final String SQL_CUSTOMER_SHARE_DELETE2 = "DELETE FROM T_Customer_Permissions_Info WHERE CustomerId IN ( ";
	/**
	 * The open list takes CustomerExtId values, the per-row ids of extra info, not customer ids.
	 */
	public static final String SQL_CUSTOMER_EXT_DELETE  = "DELETE FROM T_Customer_Ext_Info WHERE CustomerExtId IN (";
	public static final String SQL_CUSTOMER_EXT_UPDATE = "UPDATE T_Customer_Ext_Info SET Info1 = ?, Info2 = ?, Info3 = ?, Info4 = ? WHERE CustomerExtId = ?";
	/**
	 * Type = 0 is TYPE_COMPANY, so only companies match. No % wildcards are added here, so the
	 * bound name pattern must carry its own for a partial match. The id/label/value aliases give
	 * each row the same three names whatever the source columns are called.
	 */
	public static final String SQL_CUSTOMER_COMPANY_NAME_LIST = "SELECT CustomerId AS id , Name as label, Name as value, Visible, PermissionsId FROM T_Customer_Info WHERE CompanyId = ? AND Type = 0 AND Name like ? ";
	/**
	 * Unlike SQL_CUSTOMER_COMPANY_NAME_LIST it has no Type filter, so companies and people both
	 * match, and Type is returned so the two can be told apart.
	 */
	public static final String SQL_CUSTOMER_NAME_LIST = "SELECT CustomerId AS id, Name as label, Name as value, Type FROM T_Customer_Info WHERE CompanyId = ? AND Name like ? ";
	public static final String SQL_CUSTOMER_LAST_NOTEID = "SELECT LastNoteId FROM T_Customer_Info WHERE CustomerId = ? ";
	/**
	 * Sorting by CreateDate DESC with LIMIT 0, 1 returns the newest note whose SubjectType equals
	 * either bound value. It returns no row at all when the customer has no such note.
	 */
	public static final String SQL_CUSTOMER_LAST_NOTEID2 = "SELECT NoteId FROM T_Note_Info WHERE CustomerId = ? AND (SubjectType = ? OR SubjectType = ?) ORDER BY CreateDate DESC LIMIT 0, 1";
	public static final String SQL_CUSTOMER_LAST_NOTEID_UPDATE = "UPDATE T_Customer_Info SET LastNoteId = ? WHERE CustomerId = ?";
	/**
	 * Sorts by name first and uses newest first only to order duplicate names.
	 */
	public static final String SQL_TAGS_LIST = "SELECT TagId, TagName FROM T_Tag_Info WHERE CompanyId = ? ORDER BY TagName ASC, CreateDate DESC";
	public static final String SQL_TAGS_NAME_LIST = "SELECT TagId AS id, TagName as label FROM T_Tag_Info WHERE CompanyId = ? AND TagName like ? ORDER BY TagName ASC, CreateDate DESC";

	/**
	 * Takes 15 bound values, from NoteType through UpdateUserId. Both timestamps come from NOW().
	 */
	public static final String SQL_NOTE_ADD  = "INSERT INTO T_Note_Info (NoteType,SubjectId,SubjectName,SubjectType,AttachFiles,NoteDate,NextContactDate,Remark,NoteVisible,PermissionsId,CompanyId,DealId,DealName,CreateUserId,UpdateUserId,CreateDate,UpdateDate) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,NOW(),NOW())";
	public static final String SQL_NOTE_DELETEADMIN  = "DELETE FROM T_Note_Info WHERE NoteId = ?";
	/**
	 * The extra CreateUserId condition means a request from anyone but the creator deletes zero
	 * rows. SQL_NOTE_DELETEADMIN above has no such check.
	 */
	public static final String SQL_NOTE_DELETE  = "DELETE FROM T_Note_Info WHERE NoteId = ? AND CreateUserId = ?";
	public static final String SQL_NOTE_UPDATEADMIN  = "UPDATE T_Note_Info SET Remark = ?, NoteDate = ?, NoteVisible = ?, PermissionsId = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE NoteId = ?";
	public static final String SQL_NOTE_UPDATE = "UPDATE T_Note_Info SET SubjectId = ?, SubjectName = ?, SubjectType = ?, NoteDate = ?, AttachFiles = ?, Remark = ?, DealId = ?, DealName = ?, UpdateDate = NOW(),UpdateUserId = ? WHERE NoteId = ?";
	public static final String SQL_NOTE_UPDATE2 = "UPDATE T_Note_Info SET NoteDate = ?, NextContactDate = ?, AttachFiles = ?, Remark = ?, UpdateDate = NOW(),UpdateUserId = ? WHERE NoteId = ?";
	public static final String SQL_NOTE_UPDATEREAMRK = "UPDATE T_Note_Info SET Remark = ?, UpdateDate = NOW(),UpdateUserId = ? WHERE NoteId = ?";
	/**
	 * SubjectType < 2 covers TYPE_COMPANY (0) and TYPE_PEOPLE (1) but not TYPE_DEAL (2). The open
	 * "IN (" needs a non-empty id list and ")" appended.
	 */
	public static final String SQL_NOTE_LIST = "SELECT * FROM T_Note_Info WHERE SubjectType < 2 AND SubjectId IN ( ";
	/**
	 * NoteType = 2 equals NOTE_TYPE_USER, so only notes users wrote are searched. The count query
	 * after it repeats the same WHERE so its total agrees with the rows listed.
	 */
	public static final String SQL_NOTE_SEARCH_ADMIN = "SELECT * FROM T_Note_Info WHERE NoteType = 2 AND CompanyId = ? AND Remark like ? ORDER BY NoteDate DESC, CreateDate DESC ";
	public static final String SQL_NOTE_SEARCH_ADMIN_COUNT = "SELECT COUNT(*) FROM T_Note_Info WHERE NoteType = 2 AND CompanyId = ? AND Remark like ? ";
	public static final String SQL_NOTE_CREATEUSER = "SELECT * FROM T_Note_Info WHERE CreateUserId = ? ORDER BY NoteDate DESC";
	public static final String SQL_NOTE_CREATEUSER_COUNT = "SELECT COUNT(*) FROM T_Note_Info WHERE CreateUserId = ? ";
	/**
	 * Binding order is CompanyId, remark pattern, first visibility value, second visibility value,
	 * PermissionsId. A note matches when its customer has the first visibility outright, or has
	 * the second visibility and the given PermissionsId.
	 */
	public static final String SQL_NOTE_SEARCH = "SELECT A.* FROM T_Note_Info AS A INNER JOIN T_Customer_Info AS B ON A.SubjectId = B.CustomerId WHERE A.NoteType = 2 AND A.CompanyId = ? AND A.Remark like ? AND (B.Visible = ? OR (B.Visible = ? AND B.PermissionsId = ?)) ORDER BY A.NoteDate DESC, A.CreateDate DESC ";
	/**
	 * Takes 6 bound values. The last two, CompanyId and GroupId, feed the subquery, so any
	 * customer owned by any member of that group matches instead of a single owner.
	 */
	public static final String SQL_NOTE_GROUPADMIN_SEARCH = "SELECT A.* FROM T_Note_Info AS A INNER JOIN T_Customer_Info AS B ON A.SubjectId = B.CustomerId WHERE A.NoteType = 2 AND A.CompanyId = ? AND A.Remark like ? AND (B.Visible = ? OR (B.Visible = ? AND B.PermissionsId IN (SELECT UserId FROM T_User_Info WHERE CompanyId = ? AND GroupId = ?))) ORDER BY A.NoteDate DESC, A.CreateDate DESC ";
	public static final String SQL_NOTE_SEARCH_COUNT = "SELECT COUNT(*) FROM T_Note_Info AS A INNER JOIN T_Customer_Info AS B ON A.SubjectId = B.CustomerId WHERE A.NoteType = 2 AND A.CompanyId = ? AND A.Remark like ? AND (B.Visible = ? OR (B.Visible = ? AND B.PermissionsId = ?))";
	public static final String SQL_NOTE_SEARCH_GROUPADMIN_COUNT = "SELECT COUNT(*) FROM T_Note_Info AS A INNER JOIN T_Customer_Info AS B ON A.SubjectId = B.CustomerId WHERE A.NoteType = 2 AND A.CompanyId = ? AND A.Remark like ? AND (B.Visible = ? OR (B.Visible = ? AND B.PermissionsId IN (SELECT UserId FROM T_User_Info WHERE CompanyId = ? AND GroupId = ?)))";
	/**
	 * Lists every note type on a deal. The export variant after it adds NoteType = 2 to keep only
	 * user-written notes.
	 */
	public static final String SQL_NOTE_LIST_DEAL = "SELECT * FROM T_Note_Info WHERE DealId = ? ORDER BY NoteDate DESC , CreateDate DESC ";
	public static final String SQL_NOTE_LIST_DEAL_EXPORT = "SELECT * FROM T_Note_Info WHERE NoteType = 2 AND DealId = ? ORDER BY NoteDate DESC , CreateDate DESC ";
	/**
	 * The inner join on SubjectId drops a note whose subject has no T_Customer_Info row, so such a
	 * note gives an empty result.
	 */
	public static final String SQL_NOTE_DETAIL = "SELECT A.NoteId, A.NoteDate, A.SubjectId, A.Remark, A.CreateUserId, A.CreateDate, B.Name, B.Type FROM T_Note_Info AS A INNER JOIN T_Customer_Info AS B ON A.SubjectId = B.CustomerId WHERE A.NoteId = ?";
	
	/**
	 * A.Type = 1 sits in the ON clause of a LEFT JOIN, so a company (Type 0) is still returned
	 * with null parent columns, and only a person (Type 1) gets its parent's name, visibility and
	 * owner.
	 */
	public static final String SQL_CUSTOMER_DETAIL = "SELECT A.Name, A.CategoryId, A.Note, A.Visible, A.PermissionsId, A.ImgPath, A.CreateUserId, A.AssignDate, B.Name AS ParentCustomerName, A.ParentCustomerId, A.Title, A.Type, B.Visible AS ParentVisible, B.PermissionsId AS ParentPermissionsId FROM T_Customer_Info AS A LEFT JOIN T_Customer_Info AS B ON A.Type = 1 AND A.ParentCustomerId = B.CustomerId WHERE A.CustomerId = ?";
	public static final String SQL_CUSTOMER_UPDATE_PEOPLE_VISIBLE = "UPDATE T_Customer_Info SET Visible = ?, PermissionsId = ? WHERE CustomerId = ?";
	public static final String SQL_CUSTOMER_SHAREIDS = "SELECT ShareId FROM T_Customer_Permissions_Info WHERE CustomerId = ? ";
	public static final String SQL_CUSTOMER_NAME = "SELECT CustomerId FROM T_Customer_Info WHERE CompanyId = ? AND Name = ? AND Type = 0 ";
	/**
	 * SQL_CUSTOMER_NAME2 and SQL_CUSTOMER_NAME_EXISTCHECK carry identical text, so changing one
	 * does not change the other.
	 */
	public static final String SQL_CUSTOMER_NAME2 = "SELECT CustomerId, Visible, PermissionsId, CategoryId FROM T_Customer_Info WHERE CompanyId = ? AND Name = ? AND Type = 0 ";
	public static final String SQL_CUSTOMER_NAME_EXISTCHECK = "SELECT CustomerId, Visible, PermissionsId, CategoryId FROM T_Customer_Info WHERE CompanyId = ? AND Name = ? AND Type = 0 ";
	/**
	 * Checks name uniqueness only among people of one parent (Type = 1), so the same person name
	 * can exist under different companies.
	 */
	public static final String SQL_CUSTOMER_PEOPLE_NAME_EXISTCHECK = "SELECT CustomerId FROM T_Customer_Info WHERE ParentCustomerId = ? AND Name = ? AND Type = 1 ";
	/**
	 * Ordering by Type ASC groups the rows by their CUSTOMER_EXT_INFO_TYPE_* code, so phone (1)
	 * rows come before email (2) and so on down to address (6).
	 */
	public static final String SQL_CUSTOMER_EXT = "SELECT * FROM T_Customer_Ext_Info WHERE CustomerId = ? ORDER BY Type ASC, Info3 ASC, CreateDate ASC";
	public static final String SQL_CUSTOMER_TAGS = "SELECT B.TagId, B.TagName FROM T_Customer_Tag_Info AS A INNER JOIN T_Tag_Info AS B ON A.TagId = B.TagId WHERE A.CustomerId = ? ORDER BY A.CreateDate ASC";
	public static final String SQL_TAG_SEARCHBYNAME = "SELECT TagId FROM T_Tag_Info WHERE CompanyId = ? AND TagName = ?";
	public static final String SQL_TAG_SEARCHBYCUSTOMERID = "SELECT B.TagId, B.TagName FROM T_Customer_Tag_Info AS A INNER JOIN T_Tag_Info AS B ON A.TagId = B.TagId WHERE A.CustomerId = ? ORDER BY B.TagName ";
	public static final String SQL_TAG_UPDATE = "UPDATE T_Tag_Info SET TagName = ? WHERE TagId = ?";
	public static final String SQL_TAG_ADD = "INSERT INTO T_Tag_Info (TagName,CompanyId,CreateDate,CreateUserId) VALUES (?,?,NOW(),?)";
	/**
	 * Removes only the tag itself. Its customer links stay in T_Customer_Tag_Info until
	 * SQL_TAG_CUSTOMER_DELETE removes them for the same TagId.
	 */
	public static final String SQL_TAG_DELETE = "DELETE FROM T_Tag_Info WHERE TagId = ?";
	public static final String SQL_TAG_CUSTOMER_DELETE = "DELETE FROM T_Customer_Tag_Info WHERE TagId = ?";
	/**
	 * The TagId <> ? condition excludes the tag being renamed, so keeping its own name is not
	 * reported as a duplicate. SQL_GROUP_NAME2 uses the same pattern for groups.
	 */
	public static final String SQL_TAG_NAME = "SELECT TagId FROM T_Tag_Info WHERE CompanyId = ? AND TagName = ? AND TagId <> ?";
	/**
	 * Open "IN (" taking customer ids. Each row carries its CustomerId, so tags for many customers
	 * come back in one query.
	 */
	public static final String SQL_CUSTOMERS_TAGS = "SELECT A.CustomerId, B.TagId, B.TagName FROM T_Customer_Tag_Info AS A INNER JOIN T_Tag_Info AS B ON A.TagId = B.TagId WHERE A.CustomerId IN ( ";
	public static final String SQL_CUSTOMER_TAG_ADD = "INSERT INTO T_Customer_Tag_Info (CustomerId,TagId,CompanyId,CreateDate,CreateUserId) VALUES (?,?,?,NOW(),?)";
	public static final String SQL_CUSTOMER_TAG_DELETE = "DELETE FROM T_Customer_Tag_Info WHERE CustomerId = ? AND TagId = ? ";
	public static final String SQL_CUSTOMER_PEOPLE_LIST = "SELECT CustomerId,Name,Title,Visible,PermissionsId,ImgPath,CreateUserId FROM T_Customer_Info WHERE ParentCustomerId = ? ";
	/**
	 * "is not null" drops customers never contacted, and LIMIT 0, 10 keeps the ten most recent.
	 */
	public static final String SQL_CUSTOMER_LASTCONTACT_LIST = "SELECT CustomerId,Name FROM T_Customer_Info WHERE LastContactDate is not null AND Type = ? AND Visible = ? AND PermissionsId = ? ORDER BY LastContactDate DESC LIMIT 0, 10";
	public static final String SQL_CUSTOMER_DELETE = "DELETE FROM T_Customer_Info WHERE CustomerId = ?";
	public static final String SQL_CUSTOMER_LIST_MY = "SELECT CustomerId, Name, Type FROM T_Customer_Info WHERE Visible = ? AND PermissionsId = ? ";
	public static final String SQL_CUSTOMER_LIST_MY_COUNT = "SELECT COUNT(*) FROM T_Customer_Info WHERE Visible = ? AND PermissionsId = ? ";
	/**
	 * Together with the next two, these clear the extra info, notes (subject types 0 and 1 only)
	 * and tags of one customer by its id.
	 */
	public static final String SQL_CUSTOMER_EXTINFO_DELETE = "DELETE FROM T_Customer_Ext_Info WHERE CustomerId = ? ";
	public static final String SQL_CUSTOMER_NOTE_DELETE = "DELETE FROM T_Note_Info WHERE (SubjectType = 0 OR SubjectType = 1) AND SubjectId = ? ";
	public static final String SQL_CUSTOMER_TAG_ALL_DELETE = "DELETE FROM T_Customer_Tag_Info WHERE CustomerId = ? ";
	/**
	 * Deletes the people of a company. The *_PEOPLE_CLEAR statements after it find their rows
	 * through a subquery on ParentCustomerId, so they must run before this one, or the subquery
	 * finds nothing and their rows are left behind.
	 */
	public static final String SQL_CUSTOMER_PEOPLE_CLEAR = "DELETE FROM T_Customer_Info WHERE ParentCustomerId = ? ";
	public static final String SQL_CUSTOMER_EXT_PEOPLE_CLEAR = "DELETE FROM T_Customer_Ext_Info WHERE CustomerId IN ( SELECT CustomerId FROM T_Customer_Info WHERE ParentCustomerId = ? ) ";
	public static final String SQL_NOTE_PEOPLE_CLEAR = "DELETE FROM T_Note_Info WHERE (SubjectType = 0 OR SubjectType = 1) AND SubjectId IN ( SELECT CustomerId FROM T_Customer_Info WHERE ParentCustomerId = ? ) ";
	public static final String SQL_CUSTOMER_DEAL_PEOPLE_CLEAR = "DELETE FROM T_Customer_Deal_Info WHERE CustomerId  IN ( SELECT CustomerId FROM T_Customer_Info WHERE ParentCustomerId = ? ) ";
	public static final String SQL_DEAL_PEOPLE_CLEAR = "DELETE FROM T_Deal_Info WHERE CustomerId  IN ( SELECT CustomerId FROM T_Customer_Info WHERE ParentCustomerId = ? ) ";
	public static final String SQL_TAG_PEOPLE_CLEAR = "DELETE FROM T_Customer_Tag_Info WHERE CustomerId  IN ( SELECT CustomerId FROM T_Customer_Info WHERE ParentCustomerId = ? ) ";
	/**
	 * Open "IN (" taking company ids. It returns each person with its ParentCustomerId, so people
	 * from many companies can be grouped by parent.
	 */
	public static final String SQL_CUSTOMER_COMPANY_PEOPLES = "SELECT CustomerId, Name, ParentCustomerId FROM T_Customer_Info WHERE ParentCustomerId IN (";
	public static final String SQL_CUSTOMER_EXT_INFO = "SELECT Type, Info1, Info2, CustomerId FROM T_Customer_Ext_Info WHERE CustomerId IN (";
	/**
	 * Same as SQL_CUSTOMER_EXT_INFO but also returns Info3.
	 */
	public static final String SQL_CUSTOMER_ALLEXT_INFO = "SELECT Type, Info1, Info2, Info3, CustomerId FROM T_Customer_Ext_Info WHERE CustomerId IN (";
	public static final String SQL_SMS_MSG_ADD = "INSERT INTO T_Company_SMS_Msg_Info (mobiles,msg,CustomerId,ParentCustomerId,SendUserId,CreateDate) VALUES (?,?,?,?,?,NOW())";
	public static final String SQL_SMS_MSG_PEOPLE_LIST = "SELECT * FROM T_Company_SMS_Msg_Info WHERE CustomerId = ? ORDER BY CreateDate DESC";
	public static final String SQL_SMS_MSG_COMPANY_LIST = "SELECT * FROM T_Company_SMS_Msg_Info WHERE ParentCustomerId = ? ORDER BY CreateDate DESC";
	
	/**
	 * Takes 11 bound values: eight before NOW(), then CreateUserId, ReferenceId and ReferenceType.
	 * FinishFlag is always inserted as 0.
	 */
	public static final String SQL_TASK_ADD = "INSERT INTO T_Task_Info (TaskTitle,DueDate,ResponsibleUserId,CategoryId,TaskVisible,ReferenceUrl,ReferenceTitle,CompanyId,CreateDate,CreateUserId,ReferenceId,ReferenceType,FinishFlag) VALUES (?,?,?,?,?,?,?,?,NOW(),?,?,?,0)";
	/**
	 * Removes tasks whose reference type is 1 or 2. SQL_DEAL_TASK_DELETE removes reference type 3
	 * instead, so each statement leaves the other's tasks alone.
	 */
	public static final String SQL_TASK_DELETE = "DELETE FROM T_Task_Info WHERE ReferenceId = ? AND (ReferenceType = 1 OR ReferenceType = 2)";
	public static final String SQL_TASK_CATEGORY_LIST = "SELECT TaskCategoryId,TaskCategoryName,Color FROM T_Task_Category_Info WHERE CompanyId = ? ORDER BY OrderNum ASC ";
	public static final String SQL_TASK_CATEGORY_DELETE = "DELETE FROM T_Task_Category_Info WHERE TaskCategoryId = ?";
	public static final String SQL_TASK_CATEGORY_UPDATE = "UPDATE T_Task_Category_Info SET TaskCategoryName = ?, Color = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE TaskCategoryId = ?";
	public static final String SQL_TASK_CATEGORY_UPDATEORDER = "UPDATE T_Task_Category_Info SET OrderNum = ? , UpdateDate = NOW(), UpdateUserId = ? WHERE TaskCategoryId = ?";  
	public static final String SQL_TASK_CATEGORY_ADD = "INSERT INTO T_Task_Category_Info (TaskCategoryName, CompanyId, CreateDate, CreateUserId) VALUES (?, ?, NOW(), ?)";
	public static final String SQL_TASK_LIST = "SELECT * FROM T_Task_Info WHERE FinishFlag = ? AND ResponsibleUserId = ? ";
	/**
	 * ResponsibleUserId <> CreateUserId leaves out tasks the creator assigned to themself, so only
	 * tasks handed to someone else are listed. The variant after it drops the category filter.
	 */
	public static final String SQL_TASK_LIST_ASSIGN = "SELECT * FROM T_Task_Info WHERE FinishFlag = 0 AND CategoryId = ? AND CreateUserId = ? AND ResponsibleUserId <> CreateUserId";
	public static final String SQL_TASK_LIST_ASSIGN2 = "SELECT * FROM T_Task_Info WHERE FinishFlag = 0 AND CreateUserId = ? AND ResponsibleUserId <> CreateUserId";
	public static final String SQL_TASK_LIST_MY = "SELECT TaskId,TaskTitle,DueDate,CategoryId FROM T_Task_Info WHERE FinishFlag = 0 AND ResponsibleUserId = ? ORDER BY DueDate ASC";
	public static final String SQL_TASK_DETAIL = "SELECT ReferenceId, ReferenceType, ReferenceTitle, TaskTitle, CompanyId FROM T_Task_Info WHERE TaskId = ?";
	public static final String SQL_TASK_DETAIL2 = "SELECT TaskTitle, DueDate, ReferenceId, ResponsibleUserId, CategoryId, TaskVisible FROM T_Task_Info WHERE TaskId = ?";
	/**
	 * A task can be deleted only if TaskVisible is 1, or if it is 0 and the user is the
	 * responsible user or the creator. Bind the user id to both of the last two marks. Otherwise
	 * zero rows are affected and no error is raised; the three updates below work the same way.
	 */
	public static final String SQL_TASK_DELETE2 = "DELETE FROM T_Task_Info WHERE TaskId = ? AND (TaskVisible = 1 OR (TaskVisible = 0 AND (ResponsibleUserId = ? OR CreateUserId = ?)))";
	public static final String SQL_TASK_UPDATE_DUEDATE = "UPDATE T_Task_Info SET DueDate = ? WHERE TaskId = ? AND (TaskVisible = 1 OR (TaskVisible = 0 AND (ResponsibleUserId = ? OR CreateUserId = ?)))";
	public static final String SQL_TASK_UPDATE = "UPDATE T_Task_Info SET TaskTitle = ?, DueDate = ?, ResponsibleUserId = ?, CategoryId = ?, TaskVisible = ? WHERE TaskId = ? AND (TaskVisible = 1 OR (TaskVisible = 0 AND (ResponsibleUserId = ? OR CreateUserId = ?)))";
	/**
	 * FinishFlag takes the new status; tasks are inserted with 0. UpdateDate records when the flag
	 * changed.
	 */
	public static final String SQL_TASK_CHANGE_STATUS = "UPDATE T_Task_Info SET FinishFlag = ?, UpdateDate = NOW() WHERE TaskId = ? AND (TaskVisible = 1 OR (TaskVisible = 0 AND (ResponsibleUserId = ? OR CreateUserId = ?)))";
	
	/**
	 * The LEFT JOIN returns the user even without a matching company row, in which case
	 * CompanyName comes back null.
	 */
	public static final String SQL_USER_LOGIN = "SELECT A.CompanyId, A.Pwd, A.HideWelcome, B.CompanyName FROM T_User_Info AS A LEFT JOIN T_Company_Info AS B ON A.CompanyId = B.CompanyId WHERE A.UserId = ?";
	public static final String SQL_USER_COMPANY = "SELECT A.CompanyId, B.CompanyName FROM T_User_Info AS A LEFT JOIN T_Company_Info AS B ON A.CompanyId = B.CompanyId WHERE A.UserId = ?";
	public static final String SQL_USER_LOGIN_SESSIONKEY = "SELECT CompanyId, UserId FROM T_User_Info WHERE SessionKey = ?";
	public static final String SQL_USER_USERID = "SELECT UserId FROM T_User_Info WHERE UserId = ?";
	public static final String SQL_USER_COUNT = "SELECT COUNT(*) FROM T_User_Info";
	/**
	 * LoginNum + 1 is evaluated inside the database, so concurrent logins each add one without a
	 * prior read. This variant also stores a new SessionKey, which SQL_USER_LOGIN_SESSIONKEY later
	 * looks up.
	 */
	public static final String SQL_USER_UPDATE_SESSIONKEY = "UPDATE T_User_Info SET LastLoginDate = NOW(), LoginNum = LoginNum + 1, LastLoginIP = ?, SessionKey = ? WHERE UserId = ?";
	public static final String SQL_USER_UPDATE_LOGIN = "UPDATE T_User_Info SET LastLoginDate = NOW(), LoginNum = LoginNum + 1, LastLoginIP = ? WHERE UserId = ?";
	public static final String SQL_USER_UPDATE_HIDEWELCOME = "UPDATE T_User_Info SET HideWelcome = 1 WHERE UserId = ?";
	/**
	 * Sorts by group, then group admins first, then name in descending order.
	 */
	public static final String SQL_COMPANY_USERS = "SELECT UserId,Name,Email,IsAdmin,IsCreater,OperationFlag,ImgPath,GroupId,IsGroupAdmin FROM T_User_Info WHERE CompanyId = ? ORDER BY GroupId ASC, IsGroupAdmin DESC, Name DESC";
	public static final String SQL_COMPANY_COMPANYID = "SELECT CompanyId FROM T_Company_Info WHERE CompanyName = ?";
	public static final String SQL_COMPANY_GROUP_USERS = "SELECT UserId,Name,Email,IsAdmin,IsCreater,OperationFlag,ImgPath,GroupId,IsGroupAdmin FROM T_User_Info WHERE CompanyId = ? AND GroupId = ? ORDER BY IsGroupAdmin DESC, Name DESC";
	public static final String SQL_GROUP_LIST = "SELECT GroupId,GroupName FROM T_Company_Group_Info WHERE CompanyId = ? ";
	public static final String SQL_GROUP_DETAIL = "SELECT GroupId,GroupName FROM T_Company_Group_Info WHERE GroupId = ? ";
	public static final String SQL_GROUP_ADD = "INSERT INTO T_Company_Group_Info (CompanyId, GroupName, CreateDate, UpdateDate, CreateUserId, UpdateUserId) values (?, ?, NOW(), NOW(),?, ?) ";
	public static final String SQL_GROUP_NAME = "SELECT GroupId FROM T_Company_Group_Info WHERE CompanyId = ? AND GroupName = ?";
	public static final String SQL_GROUP_NAME2 = "SELECT GroupId FROM T_Company_Group_Info WHERE CompanyId = ? AND GroupName = ? AND GroupId <> ?";
	public static final String SQL_GROUP_UPDATE = "UPDATE T_Company_Group_Info SET GroupName = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE GroupId = ?";
	public static final String SQL_GROUP_DELETE = "DELETE FROM T_Company_Group_Info WHERE GroupId = ?";
	/**
	 * Moves every member of a deleted group to GroupId 0 and clears IsGroupAdmin. It goes with
	 * SQL_GROUP_DELETE, which removes only the group row.
	 */
	public static final String SQL_USER_GROUP_DELETE = "UPDATE T_User_Info SET GroupId = 0, IsGroupAdmin = 0 WHERE GroupId = ?";
	
	/**
	 * Takes 13 bound values. CreateDate, UpdateDate and DealStatusChangeDate all start at the same
	 * NOW().
	 */
	public static final String SQL_DEAL_ADD = "INSERT INTO T_Deal_Info (Name,Note,CategoryId,ResponsibleUserId,DealVisible,PermissionsId,Price,Commission,CompanyId,DealStatus,CustomerId,CreateUserId,UpdateUserId,CreateDate,UpdateDate,DealStatusChangeDate) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,NOW(),NOW(),NOW())";
	public static final String SQL_CUSTOMER_DEAL_ADD = "INSERT INTO T_Customer_Deal_Info (DealId,CustomerId,CustomerName,CustomerType,PrimaryFlag,CompanyId,CreateDate) VALUES (?,?,?,?,?,?,NOW())";
	public static final String SQL_CUSTOMER_DEAL_DELETE = "DELETE FROM T_Customer_Deal_Info WHERE DealId = ? AND CustomerId = ? ";
	public static final String SQL_CUSTOMER_DEAL_DELETE2 = "DELETE FROM T_Customer_Deal_Info WHERE CustomerId = ? ";
	public static final String SQL_DEAL_UPDATE = "UPDATE T_Deal_Info SET Name = ?, Note = ?, CategoryId = ?, ResponsibleUserId = ?, Price = ?, Commission = ?, CustomerId = ?, UpdateUserId = ?, UpdateDate = NOW() WHERE DealId = ?";
	public static final String SQL_DEAL_LASTCONTACT_UPDATE = "UPDATE T_Deal_Info SET LastContactDate = ?, UpdateDate = NOW() WHERE DealId = ?";
	/**
	 * Finds the customers through T_Customer_Deal_Info, so it must run while the deal's links
	 * still exist.
	 */
	public static final String SQL_DEAL_CUSTOMER_LASTCONTACT_UPDATE = "UPDATE T_Customer_Info SET LastContactDate = ?, UpdateDate = NOW() WHERE CustomerId IN (SELECT CustomerId FROM T_Customer_Deal_Info WHERE DealId = ?)";
	public static final String SQL_DEAL_DELETE = "DELETE FROM T_Deal_Info WHERE DealId = ?";
	public static final String SQL_DEAL_DELETE2 = "DELETE FROM T_Deal_Info WHERE CustomerId = ?";
	public static final String SQL_CUSTOMER_DEAL_DELETEALL = "DELETE FROM T_Customer_Deal_Info WHERE DealId = ?";
	public static final String SQL_DEAL_NOTE_DELETE = "DELETE FROM T_Note_Info WHERE DealId = ?";
	public static final String SQL_DEAL_TASK_DELETE = "DELETE FROM T_Task_Info WHERE ReferenceId = ? AND ReferenceType = 3";
	/**
	 * PrimaryFlag = 1 equals DEAL_MASTER, so only the primary customer link of the deal is
	 * rewritten.
	 */
	public static final String SQL_CUSTOMER_DEAL_UPDATE = "UPDATE T_Customer_Deal_Info SET CustomerId = ?, CustomerName = ?, CustomerType = ? WHERE DealId = ? AND PrimaryFlag = 1";
	public static final String SQL_DEAL_NOTE_UPDATE = "UPDATE T_Deal_Info SET Note = ?, UpdateUserId = ?, UpdateDate = NOW() WHERE DealId = ?";
	/**
	 * Also stamps DealStatusChangeDate. SQL_DEAL_UPDATE does not touch status or that date.
	 */
	public static final String SQL_DEAL_STATUS_UPDATE = "UPDATE T_Deal_Info SET DealStatus = ?, UpdateUserId = ?, UpdateDate = NOW(),DealStatusChangeDate = NOW() WHERE DealId = ?";
	
	public static final String SQL_DEAL_LOG_ADD = "INSERT INTO T_Deal_Log_Info (DealId,UserName,CompanyId,OperatoinType,CreateDate) VALUES (?,?,?,?,NOW())";
	public static final String SQL_DEAL_CATEGORY_LIST = "SELECT DealCategoryId,DealCategoryName,Color FROM T_Deal_Category_Info WHERE CompanyId = ? ORDER BY OrderNum ASC";
	public static final String SQL_DEAL_CATEGORY_DELETE = "DELETE FROM T_Deal_Category_Info WHERE DealCategoryId = ?";
	public static final String SQL_DEAL_CATEGORY_UPDATE = "UPDATE T_Deal_Category_Info SET DealCategoryName = ?, Color = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE DealCategoryId = ?";
	public static final String SQL_DEAL_CATEGORY_UPDATEORDER = "UPDATE T_Deal_Category_Info SET OrderNum = ? , UpdateDate = NOW(), UpdateUserId = ? WHERE DealCategoryId = ?";
	public static final String SQL_DEAL_CATEGORY_ADD = "INSERT INTO T_Deal_Category_Info (DealCategoryName, CompanyId, CreateDate, CreateUserId) VALUES (?, ?, NOW(), ?)";
	/**
	 * The LEFT JOIN keeps a deal whose customer is gone, with null CustomerName, CustomerType,
	 * Visible and PermissionsId.
	 */
	public static final String SQL_DEAL_DETAIL = "SELECT A.*, B.Name AS CustomerName, B.Type AS CustomerType, B.Visible, B.PermissionsId FROM T_Deal_Info AS A LEFT JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId WHERE DealId = ? ";
	public static final String SQL_DEAL_DETAIL_NOTE = "SELECT A.DealId, A.Name, A.Note, A.PermissionsId, A.CreateUserId, A.DealVisible, A.CustomerId, B.Name AS CustomerName FROM T_Deal_Info AS A LEFT JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId WHERE A.DealId = ? ";
	public static final String SQL_DEAL_PENDING_NUM = "SELECT COUNT(*) FROM T_Deal_Info WHERE DealStatus = ? AND ResponsibleUserId = ? ";
	/**
	 * The INNER JOIN drops deals whose CustomerId has no customer row. The trailing space after
	 * the last ? keeps any appended clause separated from it. The export and count queries below
	 * repeat the same join and base WHERE.
	 */
	public static final String SQL_DEAL_LIST_ALL = "SELECT A.DealId, A.Name, A.Price, A.Commission, A.DealStatus, A.Note, A.ResponsibleUserId, A.CreateUserId, A.CustomerId, A.CategoryId, A.CreateDate,A.LastContactDate, B.Name AS CustomerName, B.Type AS CustomerType FROM T_Deal_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId WHERE A.CompanyId = ? " ;
	public static final String SQL_DEAL_EXPORT = "SELECT A.Name, A.Price, A.Commission, A.DealStatus, A.Note, A.ResponsibleUserId, A.CreateUserId, A.CategoryId, A.CreateDate, B.Name AS CustomerName FROM T_Deal_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId WHERE A.CompanyId = ? " ;
	/**
	 * GROUP BY returns one row per status that occurs, so a status with no deals has no row rather
	 * than a row with 0.
	 */
	public static final String SQL_CUSTOMER_DEAL_COUNT = "SELECT COUNT(*) AS DealNums, DealStatus FROM T_Deal_Info WHERE ResponsibleUserId = ? GROUP BY DealStatus";
	public static final String SQL_CUSTOMER_DEAL_COUNT_ALL = "SELECT COUNT(*) AS DealNums, DealStatus FROM T_Deal_Info WHERE CompanyId = ? GROUP BY DealStatus";
	/**
	 * With no matching deals, COUNT(*) gives 0 but SUM gives NULL for totalMoney and
	 * totalCommission.
	 */
	public static final String SQL_DEAL_LIST_WON_COUNT = "SELECT COUNT(*) AS totalWonNum, sum(A.Price) AS totalMoney, sum(A.Commission) AS totalCommission FROM T_Deal_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId WHERE A.CompanyId = ? ";
	public static final String SQL_DEAL_LIST_ALL_COUNT = "SELECT COUNT(*) FROM T_Deal_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId WHERE A.CompanyId = ? " ;
	/**
	 * Ordering by PrimaryFlag DESC puts the DEAL_MASTER (1) link first. The LEFT JOIN to C fills
	 * ParentName only for customers that have a parent row.
	 */
	public static final String SQL_DEAL_CUSTOMER_INFO = "SELECT A.DealId,A.CustomerId,B.Name,B.Type,A.PrimaryFlag, C.Name as ParentName, B.ParentCustomerId FROM T_Customer_Deal_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId LEFT JOIN T_Customer_Info AS C ON B.ParentCustomerId = C.CustomerId WHERE A.DealId = ? ORDER BY A.PrimaryFlag DESC";
	public static final String SQL_DEAL_GET_NAME = "SELECT Name FROM T_Deal_Info WHERE DealId = ?";
	
	public static final String SQL_COMPANY_USERSNUM = "SELECT COUNT(*) FROM T_User_Info";
	/**
	 * Takes 8 bound values. OperationFlag '0,0' holds two comma-separated entries, the positions
	 * that USER_OPERATIONFLAG_INDEX_EXPORT and _DELETE name; IsAdmin and IsCreater are 0.
	 */
	public static final String SQL_USER_ADD = "INSERT INTO T_User_Info (UserId,CompanyId,Pwd,Name,Email,ImgPath,OperationFlag,IsAdmin,IsCreater,LoginNum,CreateDate,UpdateDate,GroupId,IsGroupAdmin) VALUES (?,?,?,?,?,?,'0,0',0,0,0,NOW(),NOW(),?,?)";
	/**
	 * Takes 6 bound values and sets OperationFlag '1,1' with IsAdmin and IsCreater at 1. It has no
	 * GroupId or IsGroupAdmin columns, so those get the table defaults.
	 */
	public static final String SQL_USER_ADD2 = "INSERT INTO T_User_Info (UserId,CompanyId,Pwd,Name,Email,ImgPath,OperationFlag,IsAdmin,IsCreater,LoginNum,CreateDate,UpdateDate) VALUES (?,?,?,?,?,?,'1,1',1,1,0,NOW(),NOW())";

	public static final String SQL_USER_EMAIL_ADD = "INSERT INTO T_User_Email (UserId,Host,Port,UserName,UserPwd,IsSSL,EmailAddress,EmailSign,CreateDate,UpdateDate) VALUES (?,?,?,?,?,?,?,?,NOW(),NOW())";
	public static final String SQL_USER_EMAIL_UPDATE = "UPDATE T_User_Email SET Host = ?, Port = ?, UserName = ?, UserPwd = ?, IsSSL = ?, EmailAddress = ?, EmailSign = ?, UpdateDate = NOW() WHERE UserId = ?";
	public static final String SQL_USER_EMAIL_DETAIL = "SELECT * FROM T_User_Email WHERE UserId = ?";

	public static final String SQL_CUSTOMER_FIELD_LIST_ALL = "SELECT CustomerFieldId, CustomerFieldName, FieldType, ValueType, InitValue FROM T_Customer_Field WHERE CompanyId = ?  ORDER BY OrderNum ASC";
	/**
	 * Binds CompanyId and then two FieldType values, so one call can return fields of either type,
	 * ordered by OrderNum.
	 */
	public static final String SQL_CUSTOMER_FIELD_LIST = "SELECT CustomerFieldId, CustomerFieldName, FieldType, ValueType, InitValue FROM T_Customer_Field WHERE CompanyId = ?  AND (FieldType = ? OR FieldType = ?) ORDER BY OrderNum ASC";
	public static final String SQL_CUSTOMER_FIELD_ADD = "INSERT INTO T_Customer_Field (CustomerFieldName, FieldType, ValueType, InitValue, CompanyId, CreateDate, CreateUserId) values (?, ?, ?, ?, ?, NOW(), ?)";
	public static final String SQL_CUSTOMER_FIELD_UPDATE = "UPDATE T_Customer_Field SET CustomerFieldName = ? , FieldType = ?, ValueType = ?, InitValue = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE CustomerFieldId = ?";
	public static final String SQL_CUSTOMER_FIELD_UPDATEORDER = "UPDATE T_Customer_Field SET OrderNum = ? , UpdateDate = NOW(), UpdateUserId = ? WHERE CustomerFieldId = ?";
	public static final String SQL_CUSTOMER_FIELD_DELETE = "DELETE FROM T_Customer_Field WHERE CustomerFieldId = ?";
	/**
	 * Has no CompanyId condition, so it deletes every extra-info row carrying that Type value,
	 * across all companies.
	 */
	public static final String SQL_CUSTOMER_EXT_VALUE_DELETE = "DELETE FROM T_Customer_Ext_Info WHERE Type = ?";
	
	public static final String SQL_IMPORT_ADD = "INSERT INTO T_Import_Info (ImportType, FileName, CompanyId, CreateDate, CreateUserId) values (?, ?, ?, NOW(), ?)";
	public static final String SQL_IMPORT_DELETE = "DELETE FROM T_Import_Info WHERE ImportId = ?"; 

	public static final String SQL_SEARCHNAME_CUSTOMER = "SELECT CustomerId AS id, LastContactDate, Type, PermissionsId as ShowUserId, Name as label, Name as value FROM T_Customer_Info WHERE CompanyId = ? AND Name like ?";
	
	/**
	 * Selects the literal 3 in the third column, so the result has the same six-column layout as
	 * SQL_SEARCHNAME_CUSTOMER: id, LastContactDate, a type column, ShowUserId, label and value.
	 */
	public static final String SQL_SEARCHNAME_DEAL = "SELECT A.DealId AS id, A.LastContactDate, 3, ResponsibleUserId as ShowUserId, A.Name as label, A.Name as value FROM T_Deal_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId WHERE A.CompanyId = ? AND A.Name like ?"; 

	public static final String SQL_COMPANY_ADD = "INSERT INTO T_Company_Info (CompanyName, CreateDate, UpdateDate) VALUES (?, NOW(), NOW())";
	/**
	 * New categories start with OrderNum 0; SQL_CUSTOMER_CATEGORY_UPDATEORDER sets the real
	 * position later.
	 */
	public static final String SQL_CUSTOMER_CATEGORY_ADD = "INSERT INTO T_Customer_Category (CategoryName, CategoryType, CompanyId, CreateDate, CreateUserId, OrderNum) values (?, ?, ?, NOW(), ?, 0)";
	public static final String SQL_CUSTOMER_CATEGORY_UPDATE = "UPDATE T_Customer_Category SET CategoryName = ? , Color = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE CategoryId = ?";
	public static final String SQL_CUSTOMER_CATEGORY_UPDATEORDER = "UPDATE T_Customer_Category SET OrderNum = ? , UpdateDate = NOW(), UpdateUserId = ? WHERE CategoryId = ?";
	public static final String SQL_CUSTOMER_CATEGORY_DELETE = "DELETE FROM T_Customer_Category WHERE CategoryId = ?";
	/**
	 * CategoryType is bound, so one table holds the categories of several kinds, told apart by
	 * that value.
	 */
	public static final String SQL_CUSTOMER_CATEGORY_LIST = "SELECT CategoryId, CategoryName,Color FROM T_Customer_Category WHERE CompanyId = ? AND CategoryType = ? ORDER BY OrderNum ASC";
	
	public static final String SQL_COMPANY_SMS_DETAIL = "SELECT * FROM T_Company_SMS_Info WHERE CompanyId = ?";
	public static final String SQL_COMPANY_SMS_ADD  = "INSERT INTO T_Company_SMS_Info (CompanyId,SerialNumber,SerialPassword,SpNumber,Signature,CreateDate,UpdateDate) VALUES (?,?,?,?,?,NOW(),NOW())";
	public static final String SQL_COMPANY_SMS_UPDATE  = "UPDATE T_Company_SMS_Info SET SerialNumber = ?, SerialPassword = ?, SpNumber = ?, Signature = ?, UpdateDate = NOW() WHERE CompanyId = ?"; 
	
	/**
	 * Together with the list and delete statements below it, this records customer ids with their
	 * type in T_Delete_Customer_Info and removes them by CustomerId.
	 */
	public static final String SQL_DELETE_CUSTOMER_ADD = "INSERT INTO T_Delete_Customer_Info (CustomerId, Type) VALUES (?, ?)";
	public static final String SQL_DELETE_CUSTOMER_LIST = "SELECT * FROM T_Delete_Customer_Info";
	public static final String SQL_DELETE_CUSTOMER_DELETE = "DELETE FROM T_Delete_Customer_Info WHERE CustomerId = ?";
	
	public static final String SQL_NOTE_DEFAULT_WORD_LIST = "SELECT DefaultWordId,DefaultWord FROM T_Note_Default_Word WHERE CompanyId = ? ORDER BY OrderNum ASC";
	public static final String SQL_NOTE_DEFAULT_WORD_ADD = "INSERT INTO T_Note_Default_Word (CompanyId, DefaultWord, CreateDate, UpdateDate, CreateUserId, UpdateUserId) values (?, ?, NOW(), NOW(),?, ?) ";
	public static final String SQL_NOTE_DEFAULT_WORD_UPDATE = "UPDATE T_Note_Default_Word SET DefaultWord = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE DefaultWordId = ?";
	public static final String SQL_NOTE_DEFAULT_WORD_UPDATEORDER = "UPDATE T_Note_Default_Word SET OrderNum = ? , UpdateDate = NOW(), UpdateUserId = ? WHERE DefaultWordId = ?";
	public static final String SQL_NOTE_DEFAULT_WORD_DELETE = "DELETE FROM T_Note_Default_Word WHERE DefaultWordId = ?";
	
	/**
	 * Every merge statement binds the target id first and the source id second, moving all rows
	 * that point at the source onto the target. SQL_MERGE_NOTE also binds a SubjectType, so notes
	 * move for one subject type per call.
	 */
	public static final String SQL_MERGE_CUSTOMERINFO = "UPDATE T_Customer_Info SET ParentCustomerId = ? where ParentCustomerId = ?";
	public static final String SQL_MERGE_CUSTOMEREXT = "UPDATE T_Customer_Ext_Info SET CustomerId = ? where CustomerId = ?";
	public static final String SQL_MERGE_NOTE = "UPDATE T_Note_Info SET SubjectId = ? where SubjectId = ? AND SubjectType = ?";
	public static final String SQL_MERGE_DEAL = "UPDATE T_Deal_Info SET CustomerId = ? where CustomerId = ?";
	public static final String SQL_MERGE_DEAL2 = "UPDATE T_Customer_Deal_Info SET CustomerId = ? where CustomerId = ?";
	public static final String SQL_MERGE_TAG = "UPDATE T_Customer_Tag_Info SET CustomerId = ? where CustomerId = ?";
	public static final String SQL_MERGE_SMS = "UPDATE T_Company_SMS_Msg_Info SET CustomerId = ? where CustomerId = ?";
	public static final String SQL_MERGE_SMS2 = "UPDATE T_Company_SMS_Msg_Info SET ParentCustomerId = ? where ParentCustomerId = ?";
	public static final String SQL_MERGE_ImportantDate = "UPDATE T_ImportantDate_Info SET CustomerId = ? where CustomerId = ?";
	
	/**
	 * Binding order is companyId, Visible, Type, Type, ParentCustomerId. It counts rows of the
	 * first type plus rows of the second type under the given parent, with one row per
	 * PermissionsId.
	 */
	public static final String SQL_TOTAL_CUSTOMERS = "SELECT count(*) AS totalNum, PermissionsId FROM T_Customer_Info WHERE companyId = ? AND Visible = ? AND (Type = ?  OR (Type = ? AND ParentCustomerId = ?)) GROUP BY PermissionsId";
	
	public static final String SQL_IMPORTANTDATE_ADD = "INSERT INTO T_ImportantDate_Info (CustomerId, ImportantDateType, ImportantDateMonth, ImportantDateDay, ImportantDateYear, CompanyId, CreateUserId, CreateDate,UpdateDate) values (?, ?, ?, ?, ?, ?, ?, NOW(), NOW()) ";
	public static final String SQL_IMPORTANTDATE_DELETE = "DELETE FROM T_ImportantDate_Info WHERE ImportantDateId = ?";
	/**
	 * Setting LastGenerateDate back to null makes an edited date look never generated.
	 * SQL_IMPORTANTDATE_UPDATE_LastGenerateDate stamps it again.
	 */
	public static final String SQL_IMPORTANTDATE_UPDATE = "UPDATE T_ImportantDate_Info SET ImportantDateType = ?, ImportantDateMonth = ?, ImportantDateDay = ?, ImportantDateYear = ?, UpdateDate = NOW(), UpdateUserId = ?, LastGenerateDate = null WHERE ImportantDateId = ?";
	public static final String SQL_IMPORTANTDATE_UPDATE_LastGenerateDate = "UPDATE T_ImportantDate_Info SET LastGenerateDate = NOW() WHERE ImportantDateId = ?";
	public static final String SQL_IMPORTANTDATE_LIST = "SELECT ImportantDateId,ImportantDateType,ImportantDateMonth,ImportantDateDay,ImportantDateYear FROM T_ImportantDate_Info WHERE CustomerId = ? ORDER BY CreateDate DESC";
	/**
	 * Binding order is month, day, year. A stored ImportantDateYear of 0 matches any year bound,
	 * so such a date repeats every year, while a non-zero year matches only that year.
	 */
	public static final String SQL_IMPORTANTDATE_LAST = "SELECT A.LastGenerateDate, A.ImportantDateId,A.ImportantDateType,B.Name,B.PermissionsId,B.Type,B.CompanyId,A.CustomerId FROM T_ImportantDate_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId WHERE A.ImportantDateMonth = ? AND A.ImportantDateDay = ? AND (A.ImportantDateYear = 0 OR A.ImportantDateYear = ?) ";
	public static final String SQL_IMPORTANTDATE_CUSTOMER_DELETE = "DELETE FROM T_ImportantDate_Info WHERE CustomerId = ?";
	
	public static final String SQL_COMPANY_BusinessArchive_COUNT = "SELECT COUNT(*) FROM T_Company_BusinessArchive WHERE CompanyName = ?";
	/**
	 * Business archive rows are looked up and updated by CompanyName, not by an id, so two
	 * archives with the same name cannot be told apart.
	 */
	public static final String SQL_COMPANY_BusinessArchive_DETAIL = "SELECT * FROM T_Company_BusinessArchive WHERE CompanyName = ?";
	public static final String SQL_COMPANY_BusinessArchive_ADD = "INSERT INTO T_Company_BusinessArchive(CompanyName,Address,SN,CompanyType,Header,FoundedDate,RegisteredCapital,OperatingPeriod,RegistrationAuthority,BusinessScope,AnnualinSpectionResult,CreateDate,UpdateDate) values (?,?,?,?,?,?,?,?,?,?,?,NOW(),NOW())";
	public static final String SQL_COMPANY_BusinessArchive_UPDATE = "UPDATE T_Company_BusinessArchive SET Address = ?, SN = ?, CompanyType = ?, Header = ?, FoundedDate = ?, RegisteredCapital = ?, OperatingPeriod = ?, RegistrationAuthority = ?, BusinessScope = ?, AnnualinSpectionResult = ?, UpdateDate = NOW() WHERE CompanyName = ?";
	
	
	// common
    public static final String CUSTOMER_INFO_KEY_COMPANYNAME = "companyName";
	/**
	 * Map keys for customer fields. CUSTOMER_INFO_KEY_IM and CUSTOMER_EXT_INFO_KEY_IM share the
	 * value "im", so a map keyed by these strings holds only one entry for both.
	 */
	public static final String CUSTOMER_INFO_KEY_NAME = "name";
    public static final String CUSTOMER_INFO_KEY_TITLE = "title";
    public static final String CUSTOMER_INFO_KEY_AREA = "area";
    public static final String CUSTOMER_INFO_KEY_BACKGROUND = "background";
    public static final String CUSTOMER_INFO_KEY_LASTCONTACTDATE = "lastContactDate";
    public static final String CUSTOMER_INFO_KEY_NEXTCONTACTDATE = "nextContactDate";
    public static final String CUSTOMER_INFO_KEY_ASSIGNDATE = "assignDate";
    public static final String CUSTOMER_INFO_KEY_CREATEDATE = "createDate";
    public static final String CUSTOMER_INFO_KEY_CATEGORY = "category";
	public static final String CUSTOMER_INFO_KEY_IM = "im";

	public static final String CUSTOMER_EXT_INFO_KEY_PHONE = "phone";
	/**
	 * Each ext-info kind pairs a map key with an int code stored in the Type column of
	 * T_Customer_Ext_Info. The codes run 1 through 6, and SQL_CUSTOMER_EXT sorts on them.
	 */
	public static final int CUSTOMER_EXT_INFO_TYPE_PHONE = 1;
	
	public static final String CUSTOMER_EXT_INFO_KEY_EMAIL = "email";
	public static final int CUSTOMER_EXT_INFO_TYPE_EMAIL = 2;
	
	public static final String CUSTOMER_EXT_INFO_KEY_IM = "im";
	public static final int CUSTOMER_EXT_INFO_TYPE_IM = 3;
	
	
	public static final String CUSTOMER_EXT_INFO_KEY_WEBSITE = "website";
	public static final int CUSTOMER_EXT_INFO_TYPE_WEBSITE = 4;

	
	public static final String CUSTOMER_EXT_INFO_KEY_WEIBO = "weibo";
	public static final int CUSTOMER_EXT_INFO_TYPE_WEIBO = 5;

	public static final String CUSTOMER_EXT_INFO_KEY_ADDRESS = "address";
	public static final int CUSTOMER_EXT_INFO_TYPE_ADDRESS = 6;
	
	
	/**
	 * A key value that names every ext-info kind at once, next to the per-kind keys above.
	 */
	public static final String CUSTOMER_EXT_INFO_KEY_ALL = "all";

	/**
	 * Visibility codes are 1, 3, 4, 5 and 6; no field here uses 2.
	 */
	public static final int VISIBLE_EVERYONE = 1;	
	public static final int VISIBLE_GROUP = 3;
	public static final int VISIBLE_PERSON = 4;
	public static final int VISIBLE_SHARE_OWNER = 5;
	public static final int VISIBLE_SHARE_OTHER = 6;
	/**
	 * Two separator strings, "," and "~". Split or join text with the same one, since a value
	 * split on one separator does not divide on the other.
	 */
	public static final String TAG_SPLIT1 = ",";
	public static final String TAG_SPLIT2 = "~";
	
	/**
	 * TYPE_COMPANY (0) and TYPE_PEOPLE (1) match the literal Type = 0 and Type = 1 in the SQL
	 * above, and TYPE_DEAL (2) is the first SubjectType that SQL_NOTE_LIST's "SubjectType < 2"
	 * excludes.
	 */
	public static final int TYPE_NONE = -1;
	public static final int TYPE_COMPANY = 0;
	public static final int TYPE_PEOPLE = 1;
	public static final int TYPE_DEAL = 2;
	public static final int SHARE_TYPE_USER = 1;
	public static final int SHARE_TYPE_GROUP = 2;
	

    // html address
    public static final String NOPERMISSION_PAGE = "/nopermission.jsp";
    public static final String ERROR_PAGE = "/errorpage.jsp";
    public static final String SIGNIN_PAGE = "/signin";
    
    // task
    public static final String TASK_UPDATE_TYPE_SETUNFINISH = "0";
	/**
	 * String codes. "0" and "1" match the FinishFlag values tasks use, where new tasks are
	 * inserted with 0.
	 */
	public static final String TASK_UPDATE_TYPE_SETFINISH = "1";
	public static final String TASK_UPDATE_TYPE_DUEDATE = "2";
	public static final String TASK_UPDATE_TYPE_ALL = "3";

	/**
	 * NOTE_TYPE_USER (2) is the value hard-coded as NoteType = 2 in the note search and deal
	 * export statements.
	 */
	public static final int NOTE_TYPE_FINISHTASK = 3;
    public static final int NOTE_TYPE_USER = 2;
    public static final int NOTE_TYPE_SYSTEM = 1;

    /**
     * DEAL_MASTER equals the PrimaryFlag = 1 used in SQL_CUSTOMER_DEAL_UPDATE and sorted first in
     * SQL_DEAL_CUSTOMER_INFO.
     */
    public static final int DEAL_MASTER = 1;
    public static final int DEAL_SALVE = 0;
    /**
     * Int status codes matching the DealStatus column. The DEAL_TYPE_* strings below reuse the
     * same digits as text and add "0" for creation.
     */
    public static final int DEAL_STATUS_PENDING = 1;
    public static final int DEAL_STATUS_WON = 2;
    public static final int DEAL_STATUS_LOST = 3;
    

    public static final String DEAL_TYPE_CREATE = "0";
    public static final String DEAL_TYPE_PENDING = "1";
    public static final String DEAL_TYPE_WON = "2";
    public static final String DEAL_TYPE_LOST = "3";
    

    /**
     * String codes "0" to "2", unlike the int codes around them, so they compare with
     * String.equals, not ==.
     */
    public static final String TASK_COLLECTION_UNCOMING = "0";
    public static final String TASK_COLLECTION_COMPLETED = "1";
    public static final String TASK_COLLECTION_ASSIGN = "2";

    // session
    public static final String SESSION_USER = "user";
    /**
     * Session attribute names. SESSION_COMPANYNAME has the same value as
     * CUSTOMER_INFO_KEY_COMPANYNAME, though the two are used in different places.
     */
    public static final String SESSION_BLOGOU = "blogou";
    public static final String SESSION_COMPANYNAME = "companyName";
    
    public static final String SESSION_UID = "uid";
    public static final String SESSION_CID = "cid";
    
    // application
    public static final String APPLICATION_COMPANYS = "companys"; // HashMap<K, V> key: companyId, value: List<UserInfo>
    public static final String APPLICATION_TASKCATEGORY = "taskcategory"; // HashMap<K, V> key: companyId, value: List<TaskCategory>
    public static final String APPLICATION_GROUP = "group"; // HashMap<K, V> key: companyId, value: List<AdminGroupInfo>
    public static final String APPLICATION_RECENTLYVIEWED = "recentlyViewed"; // HashMap<K, V> key: userId, value: List<GlobalSearch>
    public static final String APPLICATION_UPGRADESQL_NEED = "needUpgradeSQL"; // upgradeSQL, value: boolean
    
    // avatar
    public static final String IMAGE_AVATAR_COMPANY = "images/avatar_company.png";
    public static final String IMAGE_AVATAR_PERSON = "images/avatar_person.png";
    
    /**
     * A length limit of 200, kept as one number so every use shares it.
     */
    public static final int DEAL_NOTE_SHORTLENGTH = 200;
    /**
     * Ten rows per page, e.g. a count of 23 rows spans three pages: 10, 10 and 3.
     */
    public static final int PAGE_SIZE = 10;
    
    
    /**
     * Positions 0 and 1 in the two-entry OperationFlag value that SQL_USER_ADD and SQL_USER_ADD2
     * insert as '0,0' and '1,1'.
     */
    public static final int USER_OPERATIONFLAG_INDEX_EXPORT = 0;
    public static final int USER_OPERATIONFLAG_INDEX_DELETE = 1;
    
	// paths and settings
	public static final String IMAGE_AVATAR_PATH = "images/upload/identity/";
	public static final String FILEUPLOAD_PATH = "uploadfiles/";
	/**
	 * Paths relative to the application, kept together with the lock file and the upgrade marker
	 * file below.
	 */
	public static final String SQL_SETUP_FILE = "sql/createTable.sql";
	public static final String SQL_UPGRADE_FILE = "sql/upgradeTable.sql";
	public static final String SQL_SETUP_LOCK_FILE = "sql/setup.lock";
	public static final String SQL_SETUP_UPGRADESQL_NEED_FILE = "sql/upgradeSQL.need";
	/**
	 * Unlike the sql/ paths, this one starts with "/".
	 */
	public static final String MY_DB_SETTING = "/dbsetting.properties";
	public static final String CUSTOMER_FIELD_KEY = "customerField";
	public static final String CUSTOMER_FIELDID_KEY = "customerFieldId";
	public static final int CUSTOMER_FIELD_ID_START = 99;
	public static final String COOKIE_KEY = "sessionKey";
	public static final String COOKIE_PARTY_FILTERS = "party_filters";
	public static final String COOKIE_DEALS_FILTERS = "deals_filters";
	public static final String COOKIE_USERID = "userId";
	/**
	 * Evaluates to 365 * 86,400 = 31,536,000, which fits easily in an int. It counts no leap day.
	 */
	public static final int SECONDS_PER_YEAR = 365 * 24 * 60 * 60;
	public static final int UPLOAD_FILE_SAMPLE_DATE_SIZE = 10;
	public static final String FILE_TYPE_EXCEL = "excel";
	public static final String FILE_TYPE_CSV = "csv";
	public static final String FILE_TYPE_XML = "xml";
	/**
	 * The first two arrays start with an empty entry, so their labels begin at index 1; the IM
	 * array has none, so its labels begin at index 0. Any index stored against these arrays
	 * depends on that shift.
	 */
	public static final String ARRAY_CUSTOMER_EXT_INFO2[] = {"", "工作", "家庭", "其他"};
	public static final String ARRAY_CUSTOMER_EXT_PHONE_INFO2[] = {"", "工作", "手机", "传真", "家庭", "其他"};
	public static final String ARRAY_CUSTOMER_EXT_IM_INFO2[] = {"工作", "个人", "其他"};
	public static final int CUSTOMER_FIELD_TYPE_ALL = 0;
	public static final int CUSTOMER_FIELD_TYPE_COMPANY = 1;
	public static final int CUSTOMER_FIELD_TYPE_PEOPLE = 2;
	
	/**
	 * Date-range condition codes: -1 and 0 through 5 are consecutive, while the custom range sits
	 * apart at 99.
	 */
	public static final int CONDITION_TYPE_OVERDUE = -1;
	public static final int CONDITION_TYPE_YESTERDAY = 0;
	public static final int CONDITION_TYPE_TODAY = 1;
	public static final int CONDITION_TYPE_TOMORROW = 2;
	public static final int CONDITION_TYPE_THISWEEK = 3;
	public static final int CONDITION_TYPE_NEXTWEEK = 4;
	public static final int CONDITION_TYPE_THISMONTH = 5;
	public static final int CONDITION_TYPE_CUSTOME = 99;
	
	/**
	 * These not-contacted codes start at 2, so they do not share values 0 and 1 with anything in
	 * this group.
	 */
	public static final int CONDITION_NOTCONTACT_TYPE_NONE = 2;
	public static final int CONDITION_NOTCONTACT_TYPE_WEEK = 3;
	public static final int CONDITION_NOTCONTACT_TYPE_2WEEK = 4;
	public static final int CONDITION_NOTCONTACT_TYPE_MONTH = 5;
	
	public static final int CUSTOMER_CATEGORY_COMPANY = 1;
	
	/**
	 * Field type codes 0 to 4, distinct from the CUSTOMER_FIELD_TYPE_* codes above, which share
	 * the values 0 to 2.
	 */
	public static final int FIELD_TYPE_TEXT = 0;
	public static final int FIELD_TYPE_NUMBER = 1;
	public static final int FIELD_TYPE_DATE = 2;
	public static final int FIELD_TYPE_SELECT = 3;
	public static final int FIELD_TYPE_CHECKBOX = 4;
	
	/**
	 * A cap of 10 for a list, of the same size as PAGE_SIZE but kept separate so either can change
	 * alone.
	 */
	public static final int RECENTLYVIEWED_MAX = 10;
	
	public static final String NOTE_UPDATE_TYPE_CUSTOMER = "1";
	public static final String NOTE_UPDATE_TYPE_DEAL = "2";
	public static final String NOTE_UPDATE_TYPE_MIN = "3";
	
	/**
	 * Each extension includes the leading dot, so it can be appended to a base name or compared
	 * with a name's ending as it stands.
	 */
	public static final String IMGAGE_TYPE_JPG = ".jpg";
	public static final String IMGAGE_TYPE_PNG = ".png";
	public static final String IMGAGE_TYPE_GIF = ".gif";
	
	public static final String USERID_ADMIN = "admin";
	
	
	// import
	public static final int USER_EXT_PAGESIZE = 1;	

	public static final int USER_EXT_MAXCOMPANYNUM = 2;	
	
	/**
	 * A single "*" string, kept apart from the numeric permission ids used in the SQL.
	 */
	public static final String PERMISSIONSID_ALL = "*";
	public static final String IM_QQ = "QQ";

	public static final String CUSTOMER_EXT_PHONE_MOBILE = "手机";
	
	public static final String ERROR_SMS_NOTSETIONG = "您还未开通短信平台";

	/**
	 * Equals 2^15 − 1 = 32,767, the largest value a signed 16-bit short can hold.
	 */
	public static final int CELL_MAX_LENGTH = 32767;
	
	public static final String VISIBLE_EVERY_STRING = "公共数据";
	public static final String MYSELF_STRING = "我";
	
	public static final String DB_USER_NAME = "crm_user";
	public static final String DB_USER_PASSWORD = "YOUR_DB_PASSWORD";
	
	
	// 上传统计数据
	public static final String URL_STATISTICS = "http://stats.example/log";
	
}
