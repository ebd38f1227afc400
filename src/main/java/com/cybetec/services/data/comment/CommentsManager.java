package com.cybetec.services.data.comment;

import com.cybetec.services.data.BaseDataManager;

// a manager of another flavour of the app; this version has none of its data
public class CommentsManager extends BaseDataManager
{
}
