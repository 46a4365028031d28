-- 门禁/访客数据库（SQL Server，T-SQL）：SqlServerHelper 读写的表和列。

-- 部门
CREATE TABLE General_Group (
    Base_GroupID int NOT NULL PRIMARY KEY,
    Base_GroupName nvarchar(100) NULL
);

-- 注册人员；Base_IsDel '1' 为已删除
CREATE TABLE General_Personnel (
    Base_PerID int NOT NULL PRIMARY KEY,
    Base_PerNo varchar(50) NULL,
    Base_PerName nvarchar(50) NULL,
    Base_GroupID int NULL,
    Base_CardNo varchar(50) NULL,
    Base_IdCard varchar(50) NULL,
    Base_IsDel char(1) NOT NULL DEFAULT '0'
);

-- 注册人员照片
CREATE TABLE General_PerImage (
    Base_PerID int NOT NULL PRIMARY KEY,
    Base_Image image NULL
);

-- 访客；V_PapersNum 证件号，V_PhotoNo/V_PerPhotoNo 为 Ivs_ImgInfo 中的照片（空串表示无）
CREATE TABLE Ivs_VisitorInfo (
    V_VisitorID int NOT NULL PRIMARY KEY,
    V_Name nvarchar(50) NULL,
    V_Department nvarchar(100) NULL,
    V_PapersNum varchar(50) NULL,
    V_PhotoNo varchar(50) NOT NULL DEFAULT '',
    V_PerPhotoNo varchar(50) NULL
);

-- 访客照片
CREATE TABLE Ivs_ImgInfo (
    V_ImgNo varchar(50) NOT NULL PRIMARY KEY,
    V_Img image NULL
);

-- 预约单。V_VisitorMode：-2 已离开，2 内部人员访问（V_InnPerID），其他为普通访客（V_VisitorID）；
-- V_CheckState：0 待审核，1 审核通过，2 审核未通过；V_VisitDate + V_VisitTime 为预约时间
CREATE TABLE Ivs_OrderExamInfo (
    V_OrderID int NOT NULL PRIMARY KEY,
    V_VisitorID int NULL,
    V_InnPerID int NULL,
    V_VisitorMode int NOT NULL DEFAULT 0,
    V_RoleID int NULL,
    V_CardNo varchar(50) NULL,
    V_QrCode varchar(200) NULL,
    V_VisitDate date NULL,
    V_VisitTime time NULL,
    V_StopDate date NULL,
    V_CheckState int NOT NULL DEFAULT 0,
    V_CodeImgNo varchar(50) NULL,
    V_DateTime datetime NOT NULL DEFAULT GETDATE()
);

-- 来访记录；V_State 1 为已签离
CREATE TABLE Ivs_VistorRecord (
    V_OrderID int NOT NULL,
    V_State int NOT NULL DEFAULT 0
);

-- 访客角色的权限：V_AcvIDs 可通行的门禁设备号（逗号分隔）；预约时间前 V_StartTimes 分钟起、
-- 预约时间后 V_StopTimes 分钟止可通行；V_Del 1 为已删除
CREATE TABLE Ivs_RoleRight (
    V_RoleID int NOT NULL PRIMARY KEY,
    V_AcvIDs varchar(500) NULL,
    V_StartTimes int NULL,
    V_StopTimes int NULL,
    V_Del int NOT NULL DEFAULT 0
);

-- 预约单在各设备上的通行次数：V_InOutNum 上限（0 不限），V_Num 已通行次数
CREATE TABLE Ivs_DownLoadAcv (
    V_OrderID int NOT NULL,
    V_DevID int NOT NULL,
    V_InOutNum int NOT NULL DEFAULT 0,
    V_Num int NOT NULL DEFAULT 0
);

-- 门禁控制器
CREATE TABLE AcvB_Board (
    Board_ID int NOT NULL PRIMARY KEY,
    Board_IP varchar(50) NULL
);

-- 门禁设备：控制器上的进门/出门读头号；Device_Status 0 为启用
CREATE TABLE AcvB_Device (
    Device_ID int NOT NULL PRIMARY KEY,
    Board_ID int NULL,
    InReader int NOT NULL DEFAULT 0,
    OutReader int NOT NULL DEFAULT 0,
    Device_Status int NOT NULL DEFAULT 0
);

-- 注册人员可通行的设备
CREATE TABLE AcvB_Authority (
    Base_PerID int NOT NULL,
    Device_ID int NOT NULL
);

-- 通行记录：Card_Status 1 通过 0 拒绝，Open_Flag 开门方式，InOutFlag 0 进 1 出
CREATE TABLE AcvB_AccessLog (
    Log_ID int IDENTITY(1,1) NOT NULL PRIMARY KEY,
    Base_PerID int NULL,
    Access_DateTime datetime NULL,
    Device_ID int NULL,
    Card_No varchar(50) NULL,
    Card_Status int NULL,
    Open_Flag int NULL,
    InOutFlag int NULL
);

-- 通行记录的识别照片
CREATE TABLE AcvB_LogImage (
    Log_ID int NOT NULL,
    Log_Image image NULL,
    Image_Type varchar(20) NULL,
    Remark nvarchar(100) NULL
);

-- 刷过的身份证：Card_Sex 1 男 0 女
CREATE TABLE AcvB_PerCardInfo (
    Card_No varchar(50) NULL,
    Card_Name nvarchar(50) NULL,
    Card_Sex char(1) NULL,
    Card_Nation nvarchar(20) NULL,
    Card_Birth varchar(20) NULL,
    Card_Address nvarchar(200) NULL,
    Card_SignOrg nvarchar(100) NULL,
    Card_ValidFrom varchar(20) NULL,
    Card_ValidTo varchar(20) NULL,
    Card_Phone varchar(50) NULL,
    Card_Company nvarchar(100) NULL,
    Card_Remark nvarchar(200) NULL,
    Card_Photo image NULL
);

-- 人证比对通行记录：Access_Result 1 通过 0 拒绝
CREATE TABLE AcvB_PerCardAccessLog (
    Access_DateTime datetime NULL,
    Device_ID int NULL,
    Card_No varchar(50) NULL,
    Access_Result char(1) NULL,
    Face_Score varchar(20) NULL,
    Access_Flag varchar(50) NULL,
    Remark1 nvarchar(100) NULL,
    Remark2 nvarchar(100) NULL,
    Remark3 nvarchar(100) NULL,
    Face_Image image NULL
);
