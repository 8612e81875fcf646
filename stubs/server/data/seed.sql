-- Stand-in for the app's unavailable server: seed data for its in-memory H2 database.
INSERT INTO businesstype VALUES (1,'Retailer'),(2,'Wholesaler'),(3,'Workshop'),(4,'Distributor');
INSERT INTO sparepartstype VALUES (1,'Original'),(2,'Replacement'),(3,'Used'),(4,'Reconditioned');
INSERT INTO vehiclebrand VALUES (1,'Toyota'),(2,'Honda'),(3,'Nissan'),(4,'Perodua');
INSERT INTO vehiclemodel VALUES (1,1,'Corolla'),(2,1,'Hilux'),(3,1,'Vios'),(4,2,'Civic'),(5,2,'City'),(6,2,'Accord'),
  (7,3,'Almera'),(8,3,'Navara'),(9,4,'Myvi'),(10,4,'Axia');
INSERT INTO mainproduct VALUES (1,'Engine Parts'),(2,'Brake System'),(3,'Suspension'),(4,'Electrical'),(5,'Filters');
INSERT INTO productbrand VALUES (1,'Bosch'),(2,'Denso'),(3,'NGK'),(4,'Brembo'),(5,'KYB');
INSERT INTO country VALUES (1,'Malaysia','MY','MYS','60'),(2,'Singapore','SG','SGP','65');
INSERT INTO state VALUES (1,1,'Selangor'),(2,1,'Johor'),(3,1,'Penang'),(4,2,'Central'),(5,2,'East');
INSERT INTO area VALUES (1,1,'Shah Alam'),(2,1,'Petaling Jaya'),(3,1,'Klang'),(4,2,'Johor Bahru'),(5,2,'Batu Pahat'),
  (6,3,'George Town'),(7,3,'Butterworth'),(8,4,'Orchard'),(9,5,'Tampines');

INSERT INTO company (id,package,logo,name,description,regno,addr1,addr2,addr3,cname,code,city_id,state_id,country_id,postcode,
  phone,fax,email,url,latitude,longitude,gmapframe,gstreetframe,product_available,person_in_charge,person_in_charge_handphone) VALUES
(1,'Gold','logo1.png','Alpha Auto Parts Sdn Bhd','Genuine & "OEM" parts since 1998.','REG-0001','12 Jalan Industri 3','Seksyen 15','','Ahmad Ali','ALP001',1,1,1,'40000',
 '03-55110001','03-55110002','sales@alpha.example','http://alpha.example','3.0733','101.5185',
 '<iframe src="https://maps.example.com/embed?q=3.0733,101.5185" width="600" height="450"></iframe>',
 '<iframe src="https://maps.example.com/street?q=3.0733,101.5185" width="600" height="450"></iframe>','1','Ahmad Ali','012-3456789'),
(2,'Silver','logo2.png','Beta Brake Centre','Brake specialists.','REG-0002','8 Jalan SS2/24','','','Lim Wei','BET002',2,1,1,'47300',
 '03-78760002','','info@beta.example','','3.1179','101.6219','','','1','Lim Wei','012-1112222'),
(3,'Basic','logo3.png','Gamma Motor Trading','Engine and clutch parts.','REG-0003','3 Jalan Kapar','','','Raj Kumar','GAM003',3,1,1,'41400',
 '03-33420003','','gamma@example.com','','','','','','1','',''),
(4,'Basic','logo4.png','Delta Spare Parts','Used and reconditioned parts.','REG-0004','20 Jalan Tebrau','','','Wong Ah Kow','DEL004',4,2,1,'80300',
 '07-3330004','','','','1.4927','103.7414','','','0','',''),
(5,'Gold','logo5.png','Epsilon Workshop','Batteries and suspension.','REG-0005','5 Jalan Rahmat','','','Siti Aminah','EPS005',5,2,1,'83000',
 '07-4340005','','epsilon@example.com','http://epsilon.example','','','','','1','',''),
(6,'Basic','logo6.png','Zeta Auto Supply','','REG-0006','9 Lebuh Chulia','','','Ong Boon','ZET006',6,3,1,'10200','04-2610006','','','','','','','','0','',''),
(7,'Basic','','Eta Engine Works','','REG-0007','14 Jalan Raja Uda','','','Muthu','ETA007',7,3,1,'12300','04-3310007','','','','','','','','0','',''),
(8,'Basic','logo8.png','Theta Parts House','','REG-0008','2 Jalan Plumbum','','','Chong','THE008',1,1,1,'40100','03-55110008','','','','','','','','0','',''),
(9,'Basic','logo9.png','Iota Car Care','','REG-0009','7 Jalan Molek','','','Farid','IOT009',4,2,1,'81100','07-3510009','','','','','','','','0','',''),
(10,'Basic','logo10.png','Kappa Auto Electric','','REG-0010','30 Jalan Burma','','','Goh','KAP010',6,3,1,'10050','04-2270010','','','','','','','','0','',''),
(11,'Basic','logo11.png','Lambda Filters Trading','','REG-0011','1 Jalan SS21/37','','','Lee','LAM011',2,1,1,'47400','03-77270011','','','','','','','','0','',''),
(12,'Basic','','Mu Suspension Specialist','','REG-0012','11 Jalan Kluang','','','Hassan','MUS012',5,2,1,'83000','','','','','','','','','0','',''),
(13,'Basic','logo13.png','Nu Battery & Electrical','','REG-0013','6 Jalan Bagan','','','Devi','NUB013',7,3,1,'12000','04-3320013','','','','','','','','0','',''),
(14,'Basic','logo14.png','Omicron Tyre & Parts','','REG-0014','18 Jalan Kebun','','','Azman','OMI014',1,1,1,'40460','03-51210014','','','','','','','','0','',''),
(15,'Gold','logo15.png','Sigma Parts Pte Ltd','Singapore branch.','REG-0015','50 Orchard Road','','','Tan','SIG015',8,4,2,'238880','+65-62350015','','sigma@example.com','','','','','','1','','');

INSERT INTO company_type VALUES
(1,'businesstype',1),(1,'businesstype',2),(1,'sparepartstype',1),(1,'sparepartstype',2),(1,'vehiclebrand',1),(1,'vehiclebrand',2),
(1,'vehiclemodel',1),(1,'vehiclemodel',4),(1,'mainproduct',1),(1,'mainproduct',2),(1,'productbrand',1),(1,'productbrand',2),
(2,'businesstype',1),(2,'sparepartstype',2),(2,'vehiclebrand',2),(2,'vehiclemodel',4),(2,'vehiclemodel',5),(2,'mainproduct',2),(2,'productbrand',4),
(3,'businesstype',2),(3,'sparepartstype',1),(3,'vehiclebrand',1),(3,'vehiclemodel',1),(3,'vehiclemodel',2),(3,'mainproduct',1),(3,'productbrand',2),
(4,'businesstype',3),(4,'sparepartstype',3),(4,'vehiclebrand',3),(4,'vehiclemodel',7),(4,'mainproduct',3),(4,'productbrand',5),
(5,'businesstype',3),(5,'sparepartstype',4),(5,'vehiclebrand',4),(5,'vehiclemodel',9),(5,'mainproduct',4),(5,'productbrand',3),
(6,'businesstype',4),(6,'sparepartstype',1),(6,'vehiclebrand',1),(6,'vehiclemodel',3),(6,'mainproduct',5),(6,'productbrand',1),
(7,'businesstype',1),(7,'sparepartstype',2),(7,'vehiclebrand',2),(7,'vehiclemodel',6),(7,'mainproduct',1),(7,'productbrand',2),
(8,'businesstype',2),(8,'sparepartstype',3),(8,'vehiclebrand',3),(8,'vehiclemodel',8),(8,'mainproduct',2),(8,'productbrand',4),
(9,'businesstype',3),(9,'sparepartstype',4),(9,'vehiclebrand',4),(9,'vehiclemodel',10),(9,'mainproduct',3),(9,'productbrand',5),
(10,'businesstype',4),(10,'sparepartstype',1),(10,'vehiclebrand',1),(10,'vehiclemodel',2),(10,'mainproduct',4),(10,'productbrand',3),
(11,'businesstype',1),(11,'sparepartstype',2),(11,'vehiclebrand',2),(11,'vehiclemodel',5),(11,'mainproduct',5),(11,'productbrand',1),
(12,'businesstype',2),(12,'sparepartstype',3),(12,'vehiclebrand',3),(12,'vehiclemodel',7),(12,'mainproduct',3),(12,'productbrand',5),
(13,'businesstype',3),(13,'sparepartstype',4),(13,'vehiclebrand',4),(13,'vehiclemodel',9),(13,'mainproduct',4),(13,'productbrand',2),
(14,'businesstype',1),(14,'sparepartstype',1),(14,'vehiclebrand',1),(14,'vehiclemodel',1),(14,'mainproduct',1),(14,'productbrand',1),
(15,'businesstype',1),(15,'sparepartstype',1),(15,'vehiclebrand',1),(15,'vehiclemodel',1),(15,'mainproduct',5),(15,'productbrand',1);

INSERT INTO contact (id,company_id,full_name,phone) VALUES (1,1,'Ahmad Ali','012-3456789'),(2,1,'Tan Mei Ling','013-2223344'),
  (3,2,'Lim Wei','012-1112222'),(4,3,'Raj Kumar','016-5556666');
INSERT INTO promotion (id,company_id,image,click,destination) VALUES (1,1,'promo1.png','link to url','http://example.com/alpha-sale'),
  (2,1,'promo2.png','link to product','3'),(3,2,'promo3.png','link to product','21'),(4,5,'promo4.png','link to url','https://example.com/epsilon');

INSERT INTO product (id,company_id,description,item_number,stock_code,item_year,vehicle_brand_id,vehicle_model_id,product_brand_id,
  product_category_id,item_oem,engine_code,outer_diameter,inner_diameter,height,weight,width,length,power,cylinder) VALUES
(1,1,'Brake Pad Front','BP-1001','STK-1001','2014-2019',1,1,4,2,'04465-02220','1ZR-FE','60','40','15','1.2','60','150','0','0'),
(2,1,'Brake Disc Rear','BD-1002','STK-1002','2015-2020',1,2,4,2,'42431-0K120','2GD-FTV','290','70','12','6.5','80','120','0','0'),
(3,1,'Oil Filter','OF-1003','STK-1003','2010-2022',1,1,1,5,'90915-YZZE1','1ZR-FE','76','62','85','0.3','80','120','0','0'),
(4,1,'Air Filter','AF-1004','STK-1004','2016-2021',2,4,1,5,'17220-5AA-A00','K20C','60','40','45','0.4','220','260','0','0'),
(5,1,'Spark Plug Iridium','SP-1005','STK-1005','2014-2020',2,5,3,4,'12290-R1A-H01','L15A','16','40','50','0.05','80','26','0','4'),
(6,1,'Alternator 90A','AL-1006','STK-1006','2013-2018',1,3,2,4,'27060-0M040','2NZ-FE','60','40','50','4.8','80','120','90A','4'),
(7,1,'Shock Absorber Front','SA-1007','STK-1007','2016-2021',2,4,5,3,'51611-TBA-A01','K20C','51','22','520','2.9','80','120','0','0'),
(8,1,'Shock Absorber Rear','SA-1008','STK-1008','2013-2017',2,6,5,3,'52611-T2A-A01','K24W','48','20','480','2.5','80','120','0','0'),
(9,1,'Timing Belt Kit','TB-1009','STK-1009','2008-2013',1,1,1,1,'13568-09070','1ZZ-FE','60','40','50','1.1','25','1100','0','0'),
(10,1,'Water Pump','WP-1010','STK-1010','2015-2020',1,2,2,1,'16100-09471','2GD-FTV','60','40','110','1.6','80','120','0','0'),
(11,1,'Radiator Hose Upper','RH-1011','STK-1011','2014-2020',2,5,2,1,'19501-55A-000','L15A','40','34','50','0.3','80','420','0','0'),
(12,1,'Fuel Pump','FP-1012','STK-1012','2013-2018',1,3,1,1,'23220-0M050','2NZ-FE','60','40','50','0.9','80','120','12V','4'),
(13,1,'Ignition Coil','IC-1013','STK-1013','2016-2021',2,4,2,4,'30520-5AA-A01','K20C','60','40','120','0.4','80','120','0','1'),
(14,1,'Brake Pad Rear','BP-1014','STK-1014','2014-2020',2,5,4,2,'43022-T9A-T00','L15A','60','40','14','1.0','45','95','0','0'),
(15,3,'Cabin Filter','CF-3001','STK-3001','2014-2019',1,1,1,5,'87139-02090','1ZR-FE','60','40','30','0.2','215','235','0','0'),
(16,3,'Clutch Plate','CP-3002','STK-3002','2015-2020',1,2,2,1,'31250-0K280','2GD-FTV','275','24','50','3.1','80','120','0','0'),
(17,3,'Wiper Motor','WM-3003','STK-3003','2012-2018',3,7,2,4,'28800-3AW0A','HR15DE','60','40','50','1.5','80','120','12V','0'),
(18,5,'Battery 55D23L','BT-5001','STK-5001','2011-2022',4,9,3,4,'28800-BZ420','3SZ-VE','60','40','225','15','173','230','60Ah','0'),
(19,5,'Coil Spring Front','CS-5002','STK-5002','2014-2021',4,10,5,3,'48131-BZ100','1KR-VE','140','95','330','2.2','80','120','0','0'),
(20,15,'Oil Filter Premium','OF-9001','STK-9001','2010-2022',1,1,1,5,'90915-YZZD2','1ZR-FE','76','62','85','0.3','80','120','0','0'),
(21,2,'Brake Pad Front Ceramic','BP-2001','STK-2001','2016-2021',2,4,4,2,'45022-TBA-A00','K20C','60','40','16','1.3','62','155','0','0'),
(22,2,'Brake Fluid DOT4','BF-2002','STK-2002','',2,5,1,2,'08203-99938','','60','40','180','1.0','80','120','0','0');

INSERT INTO product_image (id,product_id,company_id,image,is_primary) VALUES
(1,1,1,'p1_1.png','1'),(2,1,1,'p1_2.png','0'),(3,1,1,'p1_3.png','0'),(4,2,1,'p2_1.png','0'),(5,2,1,'p2_2.png','1'),
(6,3,1,'p3_1.png','1'),(7,4,1,'p4_1.png','1'),(8,5,1,'p5_1.png','1'),(9,6,1,'p6_1.png','1'),(10,7,1,'p7_1.png','1'),
(11,8,1,'p8_1.png','1'),(12,9,1,'p9_1.png','1'),(13,10,1,'p10_1.png','1'),(14,11,1,'p11_1.png','1'),(15,12,1,'p12_1.png','1'),
(16,13,1,'p13_1.png','1'),(17,14,1,'p14_1.png','1'),(18,15,3,'p15_1.png','1'),(19,16,3,'p16_1.png','1'),(20,17,3,'p17_1.png','1'),
(21,18,5,'p18_1.png','1'),(22,19,5,'p19_1.png','1'),(23,20,15,'p20_1.png','1'),(24,21,2,'p21_1.png','1'),(25,22,2,'p22_1.png','1');

INSERT INTO slider (id,kind,order_no,big_image_link,big_image,small_image_link,small_image,company_id) VALUES
(1,'sliderv2',1,'http://example.com/big-sale','slider1_big.png','http://example.com/big-sale','slider1_small.png',NULL),
(2,'sliderv2',2,'','slider2_big.png','','slider2_small.png',1),
(3,'sliderv2',3,'','slider3_big.png','','slider3_small.png',3),
(4,'slider2v2',1,'','vslider1_big.png','','vslider1_small.png',2),
(5,'slider2v2',2,'','vslider2_big.png','','vslider2_small.png',5);

INSERT INTO company_feature (id,company_id,order_no,image,strdate,enddate,no_promo) VALUES
(1,1,1,'feature1.png','2024-01-01','2030-12-31','1'),(2,4,2,'feature2.png','2024-01-01','2030-12-31','0'),
(3,6,3,'feature3.png','2024-01-01','2030-12-31','1'),(4,7,4,'feature4.png','2024-01-01','2030-12-31','1');

INSERT INTO product_group (id,order_no,name,image) VALUES (1,1,'Popular Parts','pg1.png'),(2,2,'Brake Parts','pg2.png'),
  (3,3,'Filters','pg3.png'),(4,4,'Engine Parts','pg4.png'),(5,5,'Suspension','pg5.png'),(6,6,'Electrical','pg6.png'),
  (7,7,'Cooling System','pg7.png'),(8,8,'Ignition','pg8.png'),(9,9,'Fuel System','pg9.png'),(10,10,'Batteries','pg10.png'),
  (11,11,'Clutch & Transmission','pg11.png'),(12,12,'Lighting','pg12.png');
INSERT INTO product_group_item VALUES (1,1),(1,2),(1,3),(1,4),(1,5),(1,6),(1,7),(1,8),(1,9),(1,10),(1,11),(1,12),(1,13),(1,14),
  (2,1),(2,2),(2,14),(2,21),(2,22),(3,3),(3,4),(3,15),(3,20),(4,9),(4,10),(4,11),(4,12),(4,16),(5,7),(5,8),(5,19),
  (6,5),(6,6),(6,13),(6,17),(6,18),(7,10),(7,11),(8,5),(8,13),(9,12),(10,18),(11,16);

INSERT INTO part_request (id,brand,model,name,phone,email,city_id,state_id,country_id,user_name,expired,dttm) VALUES
(1,'Toyota','Corolla','Front brake pads','012-0000001','r1@example.com',1,1,1,'ali','1','2024-03-01 09:00:00'),
(2,'Honda','Civic','Side mirror left','012-0000002','r2@example.com',2,1,1,'mei','0','2024-03-02 09:00:00'),
(3,'Nissan','Almera','Headlamp assembly','012-0000003','',4,2,1,'','0','2024-03-03 09:00:00'),
(4,'Perodua','Myvi','Rear bumper','012-0000004','r4@example.com',6,3,1,'kumar','0','2024-03-04 09:00:00'),
(5,'Toyota','Hilux','Clutch kit','012-0000005','',3,1,1,'','0','2024-03-05 09:00:00'),
(6,'Honda','City','Radiator','012-0000006','r6@example.com',5,2,1,'siti','0','2024-03-06 09:00:00'),
(7,'Toyota','Vios','Alternator','012-0000007','',7,3,1,'','0','2024-03-07 09:00:00'),
(8,'Nissan','Navara','Fuel pump','012-0000008','r8@example.com',1,1,1,'wong','0','2024-03-08 09:00:00'),
(9,'Perodua','Axia','Door handle','012-0000009','',4,2,1,'','0','2024-03-09 09:00:00'),
(10,'Honda','Accord','Timing belt','012-0000010','r10@example.com',6,3,1,'lee','0','2024-03-10 09:00:00'),
(11,'Toyota','Corolla','Shock absorbers','012-0000011','',2,1,1,'','0','2024-03-11 09:00:00'),
(12,'Honda','Civic','Air filter','012-0000012','r12@example.com',1,1,1,'farid','0','2024-03-12 09:00:00'),
(13,'Toyota','Hilux','Oil cooler','+65-80000013','r13@example.com',8,4,2,'','0','2024-02-20 09:00:00');
INSERT INTO part_request_image (id,request_id,image) VALUES (1,1,'req1_1.png'),(2,1,'req1_2.png'),(3,2,'req2_1.png'),
  (4,3,'req3_1.png'),(5,4,'req4_1.png'),(6,5,'req5_1.png'),(7,6,'req6_1.png'),(8,7,'req7_1.png'),(9,8,'req8_1.png'),
  (10,9,'req9_1.png'),(11,10,'req10_1.png'),(12,11,'req11_1.png'),(13,12,'req12_1.png'),(14,13,'req13_1.png');

INSERT INTO app_release VALUES ('my.com.calrotia.android','1.0','Faster search<br>New brake &amp; clutch catalogue');
